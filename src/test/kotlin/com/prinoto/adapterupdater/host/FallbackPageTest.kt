/*
 * Without a web folder the root serves the fallback page, still behind the access guard.
 */
package com.prinoto.adapterupdater.host

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The guard is installed on the Call phase, so it runs before routing for every request.
 */
class FallbackPageTest {
    @Test
    fun `the fallback page is served at the root to this host only`() = testApplication {
        application {
            // Port 8789 fixes the only Host value the guard accepts.
            intercept(ApplicationCallPipeline.Call) { accessGuard(LocalHelperAccess(port = 8789)) }
            routing { get("/") { fallbackHtmlRoute() } }
        }
        val page = client.get("/") { header(HttpHeaders.Host, "127.0.0.1:8789") }
        assertTrue(page.bodyAsText().contains("Rebuild the site and refresh."))
        assertEquals("no-store", page.headers[HttpHeaders.CacheControl])
        // The same route with a foreign Host is refused, which shows the guard acts before the
        // fallback page.
        assertEquals(HttpStatusCode.Forbidden, client.get("/") { header(HttpHeaders.Host, "other:8789") }.status)
    }
}
