/*
 * Builds a plain-text support report from the running job, the last finished job, helper settings
 * and recent event lines, and decides which log lines count as routine noise. isNoisySupportLine
 * is a standalone predicate over an area tag and a message. formatSupportReport writes its
 * sections in a fixed order and calls formatSupportElapsed to render the last job's duration.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateJobDto

/**
 * Lines matching these texts are noise in any area; helper and job lines are also noise when they
 * carry the area-specific texts below. Everything else returns false and is kept.
 */
fun isNoisySupportLine(area: String, message: String): Boolean {
    if (message.contains("UDPDL send") || message.contains("UDPDL recv")) return true
    if (message.contains("Looking for RAM loader. try=")) return true
    if (message.contains("Failed to transmit RUN command")) return true
    if (message.contains("Support log opened at")) return true
    if (area == "helper" && (message.contains("Serving UI from") ||
            message.contains("Official image") ||
            message.contains("Bind http"))
    ) {
        return true
    }
    // Most job stage names are always noise. DOWNLOADING is noise only together with a progress
    // figure. DONE is matched with spaces on both sides, so a message that ends in DONE is kept.
    if (area == "job") {
        if (message.contains("DOWNLOADING") && message.contains("Progress:")) return true
        if (message.contains("RECONNECTING")) return true
        if (message.contains("GETTING_VERSION")) return true
        if (message.contains("CONNECTING_UDP")) return true
        if (message.contains("FOUND_BOARD")) return true
        if (message.contains("STARTING_LOADER")) return true
        if (message.contains("REBOOTING")) return true
        if (message.contains(" DONE ")) return true
    }
    return false
}

fun formatSupportReport(
    generatedAt: String,
    firmware: String,
    firmwareBytes: Int,
    helperHost: String,
    helperPort: Int,
    osName: String,
    osVersion: String,
    javaVersion: String,
    activeJob: UpdateJobDto?,
    lastJob: UpdateJobDto?,
    recentEvents: List<String>,
): String = buildString {
    appendLine("MyPool Adapter Firmware support report")
    appendLine("generated=$generatedAt")
    appendLine()
    appendLine("== Now ==")
    // A null active job means no update is running. The stage falls back to a dash, and the detail
    // line is left out when it is null or blank.
    if (activeJob == null) {
        appendLine("Update running: no")
    } else {
        appendLine("Update running: yes")
        appendLine("job=${activeJob.jobId}")
        appendLine("stage=${activeJob.stage ?: "—"}")
        appendLine("percent=${activeJob.percent}")
        if (!activeJob.detail.isNullOrBlank()) {
            appendLine("detail=${activeJob.detail}")
        }
    }
    appendLine()
    appendLine("== Last update ==")
    // Only a done or failed status counts here. A last job with any other status prints the same
    // "None" line as a missing job.
    val finished = lastJob?.takeIf { it.status == "done" || it.status == "failed" }
    if (finished == null) {
        appendLine("None since this helper started.")
    } else {
        appendLine("This is an earlier update in this helper session, not a live flash.")
        appendLine("status=${finished.status}")
        appendLine("job=${finished.jobId}")
        finished.startedAt?.let { appendLine("started=$it") }
        finished.finishedAt?.let { appendLine("finished=$it") }
        finished.elapsedMs?.let { appendLine("elapsed=${formatSupportElapsed(it)}") }
        if (!finished.detail.isNullOrBlank()) {
            appendLine("result=${finished.detail}")
        }
        finished.previousVersion?.let { appendLine("previous=$it") }
        finished.reportedVersion?.let { appendLine("reported=$it") }
        finished.recoveredHost?.let { appendLine("recovered=$it") }
        finished.error?.let { appendLine("error=$it") }
    }
    appendLine()
    appendLine("== Helper ==")
    appendLine("firmware=$firmware ($firmwareBytes bytes)")
    appendLine("helper=$helperHost:$helperPort")
    appendLine("os=$osName $osVersion java=$javaVersion")
    appendLine()
    // The whole text is trimmed at the end, so the last event line has no trailing newline.
    appendLine("== Recent events ==")
    if (recentEvents.isEmpty()) {
        appendLine("None yet.")
    } else {
        recentEvents.forEach { appendLine(it) }
    }
}.trimEnd()

fun formatSupportElapsed(elapsedMs: Long): String {
    // Milliseconds are truncated to whole seconds, with a floor of 1, so a zero or sub-second run
    // reads "1 second". For example, 125000 ms is 125 seconds, which prints "2 minutes 5 seconds",
    // and 60000 ms prints "1 minute".
    val totalSeconds = (elapsedMs / 1000).coerceAtLeast(1)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return when {
        minutes <= 0 && seconds == 1L -> "1 second"
        minutes <= 0 -> "$seconds seconds"
        minutes == 1L && seconds == 0L -> "1 minute"
        minutes == 1L -> "1 minute $seconds seconds"
        seconds == 0L -> "$minutes minutes"
        else -> "$minutes minutes $seconds seconds"
    }
}
