/*
 * Admits a request only when it targets the loopback address on this port and sends no origin or
 * that same origin, and, when required, the matching per-instance token.
 */
package com.prinoto.adapterupdater.host

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class LocalHelperAccess(private val port: Int) {
    /**
     * 32 random bytes in URL-safe Base64 without padding give a 43-character token.
     */
    val token: String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    fun allows(host: String?, origin: String?, token: String?, tokenRequired: Boolean): Boolean {
        if (host != "127.0.0.1:$port") return false
        if (origin != null && origin != "http://127.0.0.1:$port") return false
        if (!tokenRequired) return true
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // first differ.
        return token != null && MessageDigest.isEqual(this.token.toByteArray(), token.toByteArray())
    }

    companion object { const val HEADER = "X-MyPool-Session" }
}
