package com.fenvebex.vpn

/** Error thrown when input isn't a valid AmneziaWG profile.
 *
 * The message is prefixed with "Invalid AmneziaWG config: ".
 */
class AmneziaWgParseError(message: String) :
    Exception("Invalid AmneziaWG config: $message")
