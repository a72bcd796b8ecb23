/*
 * Builds a support report from the active job, the last finished job, a snapshot of the support
 * log, the firmware size, the bind address and OS/Java system properties. The same values are
 * returned twice in one DTO: as separate fields and as preformatted text from formatSupportReport.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.SupportReportDto
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.Instant

suspend fun RoutingContext.supportReportRoute(
    jobs: UpdateJobStore,
    support: SupportLog,
    firmware: ByteArray,
    bindHost: String,
    port: Int
) {
    // The timestamp is taken once and reused, so the structured fields and the text carry the same
    // generation time.
    val generatedAt = Instant.now().toString()
    val activeJob = jobs.active()
    val lastJob = jobs.lastFinished()
    // The jobs and events are each read once and passed to both forms, so the fields and the text
    // describe one snapshot.
    val supportEvents = support.snapshot()
    call.respond(
        SupportReportDto(
            generatedAt = generatedAt,
            firmware = "5.2 Build 738.0 Rel",
            firmwareBytes = firmware.size,
            helperHost = bindHost,
            helperPort = port,
            supportLogPath = support.file.absolutePath,
            osName = System.getProperty("os.name").orEmpty(),
            osVersion = System.getProperty("os.version").orEmpty(),
            javaVersion = System.getProperty("java.version").orEmpty(),
            activeJobId = activeJob?.jobId,
            lines = supportEvents,
            reportText = formatSupportReport(
                generatedAt = generatedAt,
                firmware = "5.2 Build 738.0 Rel",
                firmwareBytes = firmware.size,
                helperHost = bindHost,
                helperPort = port,
                osName = System.getProperty("os.name").orEmpty(),
                osVersion = System.getProperty("os.version").orEmpty(),
                javaVersion = System.getProperty("java.version").orEmpty(),
                activeJob = activeJob,
                lastJob = lastJob,
                recentEvents = supportEvents
            )
        )
    )
}
