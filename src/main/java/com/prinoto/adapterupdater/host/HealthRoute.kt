/*
 * Answers a health check with a fixed version string, a localOnly flag, the absolute path of the
 * support log file and the active job id, if there is one.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.HealthResponse
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.healthRoute(support: SupportLog, jobs: UpdateJobStore) {
    call.respond(
        HealthResponse(
            ok = true,
            version = "5.2 Build 738.0 Rel",
            localOnly = true,
            logFilePath = support.file.absolutePath,
            activeJobId = jobs.activeId()
        )
    )
}
