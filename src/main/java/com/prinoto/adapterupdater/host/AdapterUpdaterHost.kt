/*
 * Runs one firmware update through an update session and mirrors its course into the support log
 * and the job store. Each progress callback logs a line and marks the job running with its stage,
 * detail and percent. The session's result or thrown error then writes the final record, stamping
 * a finish time and the elapsed time since the job's stored start.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateJobDto
import com.prinoto.adapterupdater.api.UpdateRequest
import com.screenlogic.firmware.FirmwareUpdateProgress
import com.screenlogic.firmware.FirmwareUpdateResult
import com.screenlogic.firmware.HlBrickFile
import com.screenlogic.firmware.HlUpdateSession
import com.screenlogic.firmware.HlUpdateVersion
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * Uses the job only for its id; each store write copies the current record, so fields not named
 * keep their stored values.
 */
private suspend fun CoroutineScope.runFirmwareUpdate(
    session: HlUpdateSession,
    request: UpdateRequest,
    firmware: ByteArray,
    brickFiles: List<HlBrickFile>,
    support: SupportLog,
    job: UpdateJobDto,
    jobs: UpdateJobStore
) {
    // An exception from building the target or from the session lands in the failure branch
    // instead of reaching the caller.
    runCatching {
        val target = request.toTarget()
        session.update(
            target = target,
            hostFirmware = firmware,
            brickFiles = brickFiles,
            onProgress = { progress: FirmwareUpdateProgress ->
                support.append("job", "${job.jobId} ${progress.stage} ${progress.percent}% ${progress.detail}")
                jobs.update(job.jobId) { current ->
                    current.copy(
                        status = "running",
                        stage = progress.stage.name,
                        detail = progress.detail,
                        percent = progress.percent
                    )
                }
            }
        )
    }.onSuccess { result: FirmwareUpdateResult ->
        val finishedAt = Instant.now()
        support.append(
            "job",
            "${job.jobId} done previous=${result.previousVersion} reported=${result.reportedVersion} recovered=${result.recoveredHost}"
        )
        // Sets percent to 100 and clears any earlier error, whatever the last progress callback
        // reported.
        jobs.update(job.jobId) { current ->
            current.copy(
                status = "done",
                stage = "DONE",
                detail = HlUpdateVersion.officialSuccessMessage(result.reportedVersion),
                percent = 100,
                previousVersion = result.previousVersion,
                reportedVersion = result.reportedVersion,
                recoveredHost = result.recoveredHost,
                error = null,
                finishedAt = finishedAt.toString(),
                elapsed = elapsedSince(current.startedAt, finishedAt)
            )
        }
    }.onFailure { error ->
        val finishedAt = Instant.now()
        support.append("job", "${job.jobId} failed ${error.message}")
        // Keeps the last stage, detail and percent from progress, so the record shows where the
        // update stopped; a null message falls back to fixed text.
        jobs.update(job.jobId) { current ->
            current.copy(
                status = "failed",
                error = error.message ?: "The firmware update did not finish.",
                finishedAt = finishedAt.toString(),
                elapsed = elapsedSince(current.startedAt, finishedAt)
            )
        }
    }
}
