/*
 * Who the helper lets in: this host and port only, no foreign origin, and the token where needed.
 */
package com.prinoto.adapterupdater.host

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each case changes one input against the fully allowed request.
 */
class LocalHelperAccessTest {
    private val access = LocalHelperAccess(port = 8789)

    @Test
    fun `only this loopback host and origin with the token are allowed`() {
        assertTrue(access.allows("127.0.0.1:8789", "http://127.0.0.1:8789", access.token, tokenRequired = true))
        assertTrue(access.allows("127.0.0.1:8789", null, null, tokenRequired = false))
        // localhost is refused, although it reaches the same machine.
        assertFalse(access.allows("localhost:8789", null, null, tokenRequired = false))
        assertFalse(access.allows("127.0.0.1:8789", "http://evil.example", access.token, tokenRequired = true))
        assertFalse(access.allows("127.0.0.1:8789", null, null, tokenRequired = true))
        // A wrong token is refused just like a missing one.
        assertFalse(access.allows("127.0.0.1:8789", null, access.token.reversed(), tokenRequired = true))
    }
}
