/*
 * Validates a stream address and produces a sanitized copy along with its scheme, host and
 * protocol. fromUri runs its checks in order: blank input, java.net.URI syntax, host, scheme,
 * supported protocol, then the RTMP path and SRT port rules. A failed check returns the result at
 * once, with error set and uri left empty. When every check passes, credentials are removed from
 * the address before it is stored in uri.
 */
package com.dorsara.player.common

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

class UriResult {
    var uri = ""
    var scheme = ""
    var host = ""
    /**
     * Starts as INVALID_URI, and a syntax failure leaves it that way; the other failed checks
     * overwrite it.
     */
    var error = UriError.INVALID_URI
    var syntaxException = ""
    var protocol = StreamProtocol.UNKNOWN

    companion object {

        fun fromUri(originalUri: String): UriResult {
            val result = UriResult()
            if (originalUri.isBlank()) {
                result.error = UriError.MISSING_URI
                return result
            }
            val uriNet: URI
            try {
                uriNet = URI(originalUri)
            } catch (syntaxException: URISyntaxException) {
                result.syntaxException = syntaxException.message ?: ""
                return result
            }
            val host = uriNet.host
            if (host == null) {
                result.error = UriError.MISSING_HOST
                return result
            }
            result.host = host
            val scheme = uriNet.scheme
            if (scheme == null) {
                result.error = UriError.MISSING_SCHEME
                return result
            }
            result.scheme = scheme.lowercase(Locale.getDefault())
            result.protocol = StreamProtocol.fromScheme(scheme)
            if (result.protocol == StreamProtocol.UNKNOWN) {
                result.error = UriError.UNSUPPORTED_SCHEME
                return result
            }
            if (result.protocol == StreamProtocol.RTMP) {
                val path = originalUri.split("/".toRegex())
                val pathWithoutTrailingEmptyParts = path.dropLastWhile { it.isEmpty() }
                if (pathWithoutTrailingEmptyParts.size < "rtmp://a/b/c".split("/".toRegex()).size) {
                    result.error = UriError.MISSING_APP_STREAM
                    return result
                }
            }
            val port = uriNet.port
            if (result.protocol == StreamProtocol.SRT) {
                if (port <= 0) {
                    result.error = UriError.MISSING_PORT
                    return result
                }
            }

            var safeUri = originalUri

            if (result.protocol == StreamProtocol.SRT) {
                // keep only scheme, host and port
                try {
                    safeUri = URI(
                        uriNet.scheme,
                        null,
                        uriNet.host,
                        uriNet.port,
                        null,
                        null,
                        null
                    ).toString()
                } catch (syntaxException: URISyntaxException) {
                    result.syntaxException = syntaxException.message ?: ""
                    return result
                }
            } else {
                // drop the user info part
                if (uriNet.userInfo != null) {
                    val atIndex = originalUri.indexOf("@")
                    if (atIndex != -1) {
                        safeUri = "$scheme://${originalUri.substring(atIndex + 1)}"
                    }
                }
            }
            result.uri = safeUri
            return result
        }
    }
}
