package com.fenvebex.vpn

/** Lock object that serializes account mutations. */
object AccountMutationLock
