/*
 * Serves the HTTP request that starts an adapter firmware update, replying at once while the
 * update runs in the background. Three checks run in order: no job is active in the store, a
 * discovery lookup finds the requested adapter, and jobs.start() hands out a job slot. The slot
 * claim comes last, so a rejected request never takes a slot.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateAccepted
import com.prinoto.adapterupdater.api.UpdateJobDto
import com.prinoto.adapterupdater.api.UpdateRequest
import com.screenlogic.firmware.HlBrickFile
import com.screenlogic.firmware.HlUpdateSession
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles an update request. It is rejected while another job is active or
 * when the requested adapter is not found on the local network; otherwise the
 * update is launched on [scope] and the response body is an [UpdateAccepted]
 * carrying the new job's id.
 */
public suspend fun RoutingContext.handleAdapterUpdate(
    jobs: UpdateJobStore,
    support: SupportLog,
    session: HlUpdateSession,
    scope: CoroutineScope,
    firmware: ByteArray,
    brickFiles: List<HlBrickFile>,
) {
    // One-job-at-a-time guard; the active id rides in the 409 body.
    if (jobs.hasActive()) {
        support.append("api", "update rejected, job already active ${jobs.activeId()}")
        call.response.status(HttpStatusCode.Conflict)
        // The busy reply sends the active job's id, or an empty string if the store has none by
        // the time it is read.
        call.respond(
            UpdateJobDto(
                jobId = jobs.activeId().orEmpty(),
                status = "busy",
                error = "An update is already running.",
            )
        )
        return
    }
    val request = call.receive<UpdateRequest>()
    val target = request.toTarget()
    // Discovery is searched by system name, and the request passes only if one discovered entry
    // equals the whole target; an empty result means 400.
    val confirmed = session.discover(target.systemName).any { it == target }
    if (!confirmed) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond("That adapter is not currently present on this local network.")
        return
    }
    // Claim the job slot; losing it to another request is also a 409.
    val job = jobs.start() ?: run {
        call.response.status(HttpStatusCode.Conflict)
        call.respond("An update is already running.")
        return
    }
    support.append(
        "api",
        "update start job=${job.jobId} ${request.systemName} ${request.address}:${request.port}",
    )
    // Nothing waits for this coroutine, so this response never sees how runFirmwareUpdate ends.
    scope.launch {
        runFirmwareUpdate(session, request, firmware, brickFiles, support, job, jobs)
    }
    call.response.status(HttpStatusCode.Accepted)
    call.respond(UpdateAccepted(jobId = job.jobId))
}
