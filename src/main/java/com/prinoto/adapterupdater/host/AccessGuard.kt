/*
 * Runs before routing to turn away requests that LocalHelperAccess refuses, using the Host, Origin
 * and X-MyPool-Session headers. A refused request gets a 403 with a plain message, and the
 * pipeline stops there. Requests that pass get headers that block framing, and some get a no-store
 * cache header.
 */
package com.prinoto.adapterupdater.host

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PipelineCall
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, PipelineCall>.accessGuard(access: LocalHelperAccess) {
    val apiRequest = context.request.path().startsWith("/api/")
    // A session is required only under /api/ and never for /api/health: "/api/jobs" needs one,
    // while "/api/health" and "/index.html" do not.
    if (!access.allows(
            host = context.request.headers[HttpHeaders.Host],
            origin = context.request.headers[HttpHeaders.Origin],
            token = context.request.headers[LocalHelperAccess.HEADER],
            tokenRequired = apiRequest && context.request.path() != "/api/health"
        )
    ) {
        context.response.status(HttpStatusCode.Forbidden)
        context.respond("Open the updater directly on this computer.")
        // finish() stops the later pipeline phases, so no route handler runs after the 403 has
        // been sent.
        finish()
        return
    }
    context.response.headers.append("X-Frame-Options", "DENY")
    context.response.headers.append("Content-Security-Policy", "frame-ancestors 'none'")
    // Every API response and the root page ("/" or "/index.html") get no-store. Other static paths
    // keep their default caching.
    if (!apiRequest) {
        if (context.request.path() in listOf("/", "/index.html")) {
            context.response.headers.append(HttpHeaders.CacheControl, "no-store")
        }
    } else {
        context.response.headers.append(HttpHeaders.CacheControl, "no-store")
    }
}
