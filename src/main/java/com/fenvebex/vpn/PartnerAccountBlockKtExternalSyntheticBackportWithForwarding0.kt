/*
 * Declares an empty class with no constructor parameters, members or behaviour.
 */
package com.fenvebex.vpn

class PartnerAccountBlockKtExternalSyntheticBackportWithForwarding0
