/*
 * Reasons UriResult gives for rejecting a stream address.
 */
package com.dorsara.player.common

enum class UriError {

    INVALID_URI, MISSING_URI, MISSING_HOST, MISSING_SCHEME, UNSUPPORTED_SCHEME, MISSING_APP_STREAM, MISSING_PORT

}
