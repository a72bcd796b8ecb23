/*
 * Drives the real main() as a user would: the stand-in adapters run in this JVM, the helper on a
 * thread, and every job is asked for over HTTP on 127.0.0.1 with the page's token.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.DiscoverResponse
import com.prinoto.adapterupdater.api.HealthResponse
import com.prinoto.adapterupdater.api.SupportReportDto
import com.prinoto.adapterupdater.api.UpdateAccepted
import com.prinoto.adapterupdater.api.UpdateJobDto
import com.prinoto.adapterupdater.api.VersionResponse
import com.prinoto.adapterupdater.stubs.GATEWAY_PORT
import com.prinoto.adapterupdater.stubs.startStandIns
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertTimeoutPreemptively

/**
 * The tests share the token and the job id through the companion, so they only pass in the given
 * order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class HelperEndToEndTest {
    companion object {
        /**
         * The port must be set in the environment, otherwise the class fails to initialise.
         */
        private val port = System.getenv("ADAPTER_UPDATER_PORT").toInt()
        private val client = HttpClient.newHttpClient()
        /**
         * Unknown keys are ignored, so extra fields in responses do not break decoding.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
        private const val FIRST = "Adapter: 1A-2B-3C"
        private const val ADAPTER = """{"systemName":"$FIRST","address":"127.0.0.2","port":$GATEWAY_PORT}"""
        private lateinit var token: String
        private lateinit var jobId: String

        @JvmStatic
        @BeforeAll
        fun startHelper() {
            startStandIns("127.0.0.1", listOf(FIRST, "Adapter: 4D-5E-6F"))
            // A daemon thread, so the blocking main() does not keep the JVM alive after the tests.
            thread(isDaemon = true) { main() }
            val deadline = System.currentTimeMillis() + 30_000
            // Polls health every 200 ms until it answers 200, failing after 30 s.
            while (runCatching { get("/api/health").statusCode() }.getOrNull() != 200) {
                check(System.currentTimeMillis() < deadline) { "The helper did not start." }
                Thread.sleep(200)
            }
        }

        private fun send(path: String, build: HttpRequest.Builder.() -> Unit): HttpResponse<String> {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
                .timeout(Duration.ofSeconds(30)).apply(build).build()
            return client.send(request, HttpResponse.BodyHandlers.ofString())
        }

        /**
         * Sending the session header needs token, which the order-2 test sets.
         */
        private fun get(path: String, session: Boolean = false) =
            send(path) { if (session) header("X-MyPool-Session", token) }

        private fun post(path: String, body: String) = send(path) {
            header("X-MyPool-Session", token)
            header("Content-Type", "application/json")
            POST(HttpRequest.BodyPublishers.ofString(body))
        }

        /**
         * The support log path comes from the health response, not from a fixed location.
         */
        private fun supportLog(): String =
            File(json.decodeFromString<HealthResponse>(get("/api/health").body()).supportLogPath!!).readText()
    }

    @Test
    @Order(1)
    fun `health answers without a session and names the support log`() {
        val response = get("/api/health")
        assertTrue(response.body().contains("\"lanHelper\":true"))
        val health = json.decodeFromString<HealthResponse>(response.body())
        assertEquals("5.2 Build 738.0 Rel", health.firmware)
        assertTrue(File(health.supportLogPath!!).isFile)
    }

    @Test
    @Order(2)
    fun `the page carries the session token and the guard asks for it`() {
        val page = get("/index.html").body()
        // The token is taken from the page's mypool-session meta tag.
        token = Regex("""name="mypool-session" content="([^"]+)"""").find(page)!!.groupValues[1]
        assertTrue(get("/").body().contains(token))
        // The request has no token.
        assertEquals(403, get("/api/discover").statusCode())
        // The token is present but the Origin is foreign; this is still refused.
        assertEquals(403, send("/api/discover") {
            header("X-MyPool-Session", token)
            header("Origin", "http://evil.example")
        }.statusCode())
        val allowed = get("/api/discover", session = true)
        assertEquals(200, allowed.statusCode())
        assertEquals("no-store", allowed.headers().firstValue("Cache-Control").orElse(null))
    }

    @Test
    @Order(3)
    fun `discover lists every stand-in adapter`() {
        val adapters = json.decodeFromString<DiscoverResponse>(get("/api/discover", session = true).body()).adapters
        assertEquals(
            listOf(FIRST to "127.0.0.2", "Adapter: 4D-5E-6F" to "127.0.0.3"),
            adapters.map { it.systemName to it.address },
        )
    }

    @Test
    @Order(4)
    fun `version reads the adapter, and none where nothing answers`() {
        assertEquals("5.2 Build 736.0 Rel", json.decodeFromString<VersionResponse>(post("/api/version", ADAPTER).body()).version)
        // An address where nothing answers still decodes, with a null version.
        val nobody = post("/api/version", """{"systemName":"None","address":"127.0.0.9","port":$GATEWAY_PORT}""")
        assertNull(json.decodeFromString<VersionResponse>(nobody.body()).version)
    }

    @Test
    @Order(5)
    fun `an update starts only for a present adapter and only one at a time`() {
        assertEquals(400, post("/api/update", ADAPTER.replace("127.0.0.2", "127.0.0.3")).statusCode())
        val accepted = post("/api/update", ADAPTER)
        assertEquals(202, accepted.statusCode())
        jobId = json.decodeFromString<UpdateAccepted>(accepted.body()).jobId
        // A second start while one is running returns 409 with the running job.
        val busy = post("/api/update", ADAPTER)
        assertEquals(409, busy.statusCode())
        assertEquals(jobId, json.decodeFromString<UpdateJobDto>(busy.body()).jobId)
        // Discovery is refused while an update runs.
        assertEquals(409, get("/api/discover", session = true).statusCode())
    }

    @Test
    @Order(6)
    fun `the job is followed through its stages to done`() {
        val stages = mutableSetOf<String>()
        var job: UpdateJobDto
        // Polling every 100 ms can miss short stages, so only RECONNECTING and DONE are required.
        do {
            Thread.sleep(100)
            job = json.decodeFromString(get("/api/jobs/$jobId", session = true).body())
            job.stage?.let(stages::add)
        } while (job.status == "running")
        // The job's error is the assertion message when the job did not finish as done.
        assertEquals("done", job.status, job.error)
        assertEquals(100, job.percent)
        assertEquals("5.2 Build 736.0 Rel", job.previousVersion)
        assertEquals("5.2 Build 738.0 Rel", job.reportedVersion)
        assertEquals("127.0.0.2", job.recoveredHost)
        assertEquals("The official image 5.2 Build 738.0 Rel is installed.", job.detail)
        assertTrue(stages.containsAll(listOf("RECONNECTING", "DONE")), stages.toString())
        assertEquals(404, get("/api/jobs/unknown", session = true).statusCode())
    }

    @Test
    @Order(7)
    fun `the original network settings are backed up and the flash is in the support log`() {
        val log = supportLog()
        // The last backup path in the log is the one this update wrote.
        val backup = Regex("""saved locally to (\S+\.bin)""").findAll(log).last().groupValues[1]
        assertTrue(File(backup).readText().contains("address=127.0.0.2"))
        // The file keeps the loader traffic that the report's lines leave out.
        assertTrue(log.contains("UDPDL send END pool.bin"))
        assertTrue(log.contains("Looking for RAM loader. try=1"))
        assertTrue(log.contains("$jobId DOWNLOADING"))
        assertTrue(log.contains("$jobId done"))
    }

    @Test
    @Order(8)
    fun `the support report shows the finished update`() {
        val report = json.decodeFromString<SupportReportDto>(get("/api/support", session = true).body())
        assertTrue(report.reportText.contains("status=done\njob=$jobId"), report.reportText)
        assertTrue(report.reportText.contains("reported=5.2 Build 738.0 Rel"))
        assertTrue(report.lines.any { it.contains("update start job=$jobId") })
        // The report's lines contain no loader traffic.
        assertTrue(report.lines.none { it.contains("UDPDL") })
    }

    @Test
    @Order(9)
    fun `a second start finds the running helper and returns`() {
        // With a helper already running, main() must return within 5 s.
        assertTimeoutPreemptively(Duration.ofSeconds(5)) { main() }
    }
}
