/*
 * Answers a health check with a fixed firmware string, a lanHelper flag, the absolute path of the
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
            firmware = "5.2 Build 738.0 Rel",
            lanHelper = true,
            supportLogPath = support.file.absolutePath,
            activeJobId = jobs.activeId()
        )
    )
}
