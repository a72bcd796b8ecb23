/*
 * Serves adapter discovery. Unless an update job is running, it asks the firmware session for
 * adapters, writes the findings to the support log and returns them as a DiscoverResponse.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.AdapterDto
import com.prinoto.adapterupdater.api.DiscoverResponse
import com.screenlogic.firmware.HlUpdateSession
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Handles the discover GET route; answers 409 while an update job is active. */
internal suspend fun RoutingContext.handleDiscover(
    jobs: UpdateJobStore,
    support: SupportLog,
    session: HlUpdateSession,
) {
    // This check runs before any session call, so discovery never runs while an update is active.
    // The status is set first so the plain-text message goes out as 409.
    if (jobs.hasActive()) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond("Wait for the running update to finish.")
        return
    }
    support.append("api", "discover start")
    // Only the name, address and port of each adapter are kept. An empty result still answers with
    // an empty list and is logged as "discover found 0: ".
    val adapters = session.discover().map { AdapterDto(it.systemName, it.address, it.port) }
    support.append("api", "discover found ${adapters.size}: ${adapters.joinToString { "${it.systemName} ${it.address}:${it.port}" }}")
    call.respond(DiscoverResponse(adapters))
}
