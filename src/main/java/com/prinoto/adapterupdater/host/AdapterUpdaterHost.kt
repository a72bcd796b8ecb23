/*
 * Runs a local HTTP helper that lets a browser interface drive firmware updates on network
 * adapters, since a browser cannot send the UDP traffic this needs. main reads the port and exits
 * early if a helper already answers on it. Otherwise it loads the firmware bundle, support log and
 * web directory, then starts an embedded CIO server. Every call passes accessGuard before reaching
 * the JSON API routes or the served interface. One HlUpdateSession, job store and support log are
 * created once and shared by all routes, and the session reports config backups and flash status
 * into that same log.
 */
/*
 * Runs one firmware update through an update session and mirrors its course into the support log
 * and the job store. Each progress callback logs a line and marks the job running with its stage,
 * detail and percent. The session's result or thrown error then writes the final record, stamping
 * a finish time and the elapsed time since the job's stored start.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateJobDto
import com.prinoto.adapterupdater.api.UpdateRequest
import com.prinoto.adapterupdater.api.VersionRequest
import com.screenlogic.firmware.AdapterTarget
import com.screenlogic.firmware.FirmwareUpdateProgress
import com.screenlogic.firmware.FirmwareUpdateResult
import com.screenlogic.firmware.HlBrickFile
import com.screenlogic.firmware.HlUpdateSession
import com.screenlogic.firmware.HlUpdateVersion
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

private const val DEFAULT_PORT = 8789
private const val DEFAULT_HOST = "127.0.0.1"

fun main() {
    // A missing or non-numeric environment value falls back to the default port; a numeric value
    // outside 1..65535, such as 0 or 70000, stops startup through require with an
    // IllegalArgumentException.
    val port = System.getenv("ADAPTER_UPDATER_PORT")?.toIntOrNull() ?: DEFAULT_PORT
    require(port in 1..65535) { "Invalid helper port." }
    val host = DEFAULT_HOST
    val access = LocalHelperAccess(port = port)
    // This probe runs before any file or bundle is loaded, so a second launch exits quickly and
    // leaves the running instance's port alone.
    if (helperAlreadyRunning(host, port)) {
        println("Adapter Firmware helper is already running.")
        println("  Open http://$host:$port")
        println("  To restart it, stop the other process on that port, then run this again.")
        return
    }
    val support = SupportLog(SupportLog.defaultFile())
    val bundle = OfficialFirmwareBundle.load()
    val imageData = bundle.image
    val brickFiles = bundle.files
    val webDir = resolveWebDir()
    val jobs = UpdateJobStore()
    // The onOriginalConfig callback writes the adapter's original network settings to a local
    // backup file and logs its path, so a record of how to restore them survives the flash.
    val session = HlUpdateSession(
        onOriginalConfig = { config ->
            val file = saveConfigBackup(config)
            support.append("backup", "Original adapter network settings saved locally to ${file.absolutePath}")
        },
        status = { status ->
            support.append("flash", status)
        },
    )
    // SupervisorJob keeps one failed child coroutine from cancelling the whole scope, so later
    // work launched here by the update route can still run; Dispatchers.IO suits blocking network
    // and file work.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    support.append("helper", "Official image 5.2 Build 738.0 Rel (${imageData.size} bytes)")
    support.append("helper", "Official FILES ${brickFiles.size}")
    support.append("helper", "Bind http://$host:$port")
    // A missing interface only changes what is served at the root; the API routes are still
    // registered either way.
    if (webDir == null) {
        support.append("helper", "Web UI missing. Run :adapter-updater:wasmJsBrowserDistribution")
    } else {
        support.append("helper", "Serving UI from ${webDir.absolutePath}")
    }

    println("Adapter Firmware helper")
    println("  Official image: 5.2 Build 738.0 Rel (${imageData.size} bytes)")
    println("  Open http://$host:$port")
    println("  Support log: ${support.file.absolutePath}")
    println("  This process is the LAN helper. Browsers cannot send ScreenLogic UDP.")

    embeddedServer(CIO, port = port, host = host) {
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                    // With ignoreUnknownKeys, request bodies carrying extra fields still decode;
                    // with explicitNulls off, null properties are left out of JSON output instead
                    // of being written as null.
                    explicitNulls = false
                },
            )
        }
        // Intercepting the Call phase makes accessGuard run before every route, static files and API
        // alike, using the access object that holds the session token.
        intercept(ApplicationCallPipeline.Call) {
            accessGuard(access)
        }
        routing {
            get("/api/health") {
                healthRoute(support, jobs)
            }
            get("/api/support") {
                supportReportRoute(jobs, support, imageData, host, port)
            }
            get("/api/discover") {
                handleDiscover(jobs, support, session)
            }
            post("/api/version") {
                handleVersion(jobs, support, session)
            }
            post("/api/update") {
                handleAdapterUpdate(jobs, support, session, appScope, imageData, brickFiles)
            }
            get("/api/jobs/{id}") {
                GetJobRoute(jobs, support)(this)
            }
            // The index file is read once while routing is built, so edits to it need a restart;
            // every literal <head> string gets the token meta tag appended.
            if (webDir != null) {
                // Embeds the helper session token into the served page.
                val webIndex = File(webDir, "index.html").readText().replace(
                    "<head>",
                    "<head><meta name=\"mypool-session\" content=\"${access.token}\">",
                )
                get("/") {
                    IndexPageRoute(webIndex)(this)
                }
                get("/index.html") {
                    IndexPageRoute(webIndex)(this)
                }
                // default serves the on-disk index.html when a requested file is not found, and
                // that copy lacks the token meta tag.
                staticFiles("/", webDir) { default("index.html") }
            } else {
                get("/") {
                    fallbackHtmlRoute()
                }
            }
        }
    }.start(wait = true)
}

/**
 * Success needs both HTTP 200 and a body containing the literal lanHelper true flag, so an
 * unrelated server on the port is not taken for the helper. Any exception, including a refused
 * connection or a 400 ms timeout, reads as not running.
 */
private fun helperAlreadyRunning(host: String, port: Int): Boolean = try {
    val connection = (URI("http://$host:$port/api/health").toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 400
        readTimeout = 400
        requestMethod = "GET"
    }
    val body = connection.inputStream.bufferedReader().use { it.readText() }
    connection.responseCode == HttpURLConnection.HTTP_OK && body.contains("\"lanHelper\":true")
} catch (_: Throwable) {
    false
}

internal fun VersionRequest.toTarget(): AdapterTarget = AdapterTarget(
    systemName = systemName,
    address = address,
    port = port,
)

internal fun UpdateRequest.toTarget(): AdapterTarget = AdapterTarget(
    systemName = systemName,
    address = address,
    port = port,
)

/**
 * Candidates are tried in order and the first directory holding an index.html wins. The order is
 * the environment override, then web under the working directory, then web under the
 * mypool.app.home property, then build outputs with production before development. Unset values
 * drop out through listOfNotNull.
 */
private fun resolveWebDir(): File? {
    val explicit = System.getenv("ADAPTER_UPDATER_WEB_DIR")?.let(::File)
    val candidates = listOfNotNull(
        explicit,
        File("web"),
        System.getProperty("mypool.app.home")?.let { File(it, "web") },
        File("adapter-updater/build/dist/wasmJs/productionExecutable"),
        File("adapter-updater/build/dist/wasmJs/developmentExecutable"),
        File("build/dist/wasmJs/productionExecutable"),
        File("build/dist/wasmJs/developmentExecutable"),
    )
    return candidates.firstOrNull { it.isDirectory && File(it, "index.html").isFile }
}

/**
 * Served at the root only when no web directory was found.
 */
internal fun fallbackHtml(): String =
    """
    <!doctype html>
    <html lang="en">
    <head>
      <meta charset="utf-8">
      <title>Adapter Firmware · MyPool</title>
      <style>
        body { font-family: Inter, ui-sans-serif, system-ui, sans-serif; background: #f0f9ff; color: #111827; margin: 0; }
        .hero { background: linear-gradient(to right, #0284c7, #075985); color: white; padding: 36px 24px; text-align: center; }
        .card { max-width: 36rem; margin: 32px auto; background: white; border: 1px solid #bae6fd; border-radius: 12px; padding: 24px; }
      </style>
    </head>
    <body>
      <div class="hero"><h1>Adapter Firmware</h1></div>
      <div class="card">
        <p>The helper is running, but this page’s interface is not available yet. Rebuild the site and refresh.</p>
      </div>
    </body>
    </html>
    """.trimIndent()

/**
 * Returns milliseconds from startedAt to finishedAt, or null when startedAt is null, blank or not
 * a parsable ISO instant. A start after the finish is clamped, so a start at 10:00:05 and a finish
 * at 10:00:02 give 0 rather than -3000.
 */
private fun elapsedSince(startedAt: String?, finishedAt: Instant): Long? {
    if (startedAt.isNullOrBlank()) return null
    return runCatching {
        Duration.between(Instant.parse(startedAt), finishedAt).toMillis().coerceAtLeast(0)
    }.getOrNull()
}

/**
 * Uses the job only for its id; each store write copies the current record, so fields not named
 * keep their stored values.
 */
internal suspend fun CoroutineScope.runFirmwareUpdate(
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
                elapsedMs = elapsedSince(current.startedAt, finishedAt)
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
                elapsedMs = elapsedSince(current.startedAt, finishedAt)
            )
        }
    }
}
