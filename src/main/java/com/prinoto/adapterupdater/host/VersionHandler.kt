/*
 * Reads one adapter's firmware version. Unless an update job is running, it turns the
 * VersionRequest body into a target and queries the session. It logs both the query and the
 * result, then echoes the target back with the version.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.VersionRequest
import com.prinoto.adapterupdater.api.VersionResponse
import com.screenlogic.firmware.HlUpdateSession
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Handles the version POST route; answers 409 while an update job is active. */
internal suspend fun RoutingContext.handleVersion(
    jobs: UpdateJobStore,
    support: SupportLog,
    session: HlUpdateSession,
) {
    // This guard is the same as in discovery and is checked before the body is received, so a
    // blocked request gets 409 without any parsing.
    if (jobs.hasActive()) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond("Wait for the running update to finish.")
        return
    }
    val request = call.receive<VersionRequest>()
    val target = request.toTarget()
    support.append("api", "version query ${target.systemName} ${target.address}:${target.port}")
    val version = session.readVersion(target)
    support.append("api", "version result ${target.systemName}=${version ?: "<none>"}")
    call.respond(VersionResponse(target.systemName, target.address, target.port, version))
}
