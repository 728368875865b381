/*
 * Drives the downloadsFiles* routes against a MockWebServer. It answers each path with a short
 * body naming that path, except /slow, which trickles 100000 bytes at 1000 a second and so is
 * still running while the test acts on it. state waits for any downloadsFilesStatus frame that
 * reports a given id in a given state, and both tests follow their downloads this way.
 */
package ru.cytador.tca

import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cytador.tca.openapi.CommandDownloadFilesFetch
import ru.cytador.tca.openapi.CommandDownloadFilesStatus
import ru.cytador.tca.openapi.CommandDownloadFilesStatusItem
import ru.cytador.tca.openapi.CommandWithIdsBase
import ru.cytador.tca.openapi.DownloadFetchItem
import ru.cytador.tca.util.SharedPreferencesHandler

@RunWith(RobolectricTestRunner::class)
class DownloadRoutesTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // "/slow" takes about 100 seconds, so it is still INPROGRESS when the list and cancel
            // calls run.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/slow" -> MockResponse().setBody("s".repeat(100_000)).throttleBody(1000, 1, TimeUnit.SECONDS)
                else -> MockResponse().setBody("file ${request.path}")
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The target's path, files/<id>.map, is where the file is expected inside the load folder.
     */
    private fun item(id: String, path: String) = DownloadFetchItem(id, server.url(path).toString(), "https://tca.local/files/$id.map")

    /**
     * Any frame counts, not only the latest, and a frame's payload can report several items.
     */
    private fun state(events: TestPage.Events, id: String, state: String) = TestDevice.waitFor {
        events.all("downloadFilesStatus").any { frame ->
            JsonParser.parseString(frame).asJsonObject["payload"].asJsonArray.any {
                it.asJsonObject["id"].asString == id && it.asJsonObject["state"].asString == state
            }
        }
    }

    @Test
    fun fetchDownloadsEachItemAndReportsToCompleted() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val reply = JsonParser.parseString(page.call("downloadsFilesFetch",
            CommandDownloadFilesFetch("fetch", "request", listOf(item("a", "/a"), item("b", "/b"))))).asJsonObject
        // The reply lists the ids in the order they were sent.
        assertEquals(listOf("a", "b"), reply["payload"].asJsonArray.map { it.asJsonObject["id"].asString })

        state(events, "a", "COMPLETED")
        state(events, "b", "COMPLETED")
        // The body "file /a" proves the file came from the /a request.
        assertEquals("file /a", File(SharedPreferencesHandler.getSharedMapLoadPreference(), "files/a.map").readText())
    }

    @Test
    fun listStatusCloseAndCancelAnswerFromTheDownloads() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        page.call("downloadsFilesFetch", CommandDownloadFilesFetch("fetch", "request", listOf(item("a", "/a"), item("slow", "/slow"))))
        state(events, "a", "COMPLETED")
        // Waiting for INPROGRESS ensures the slow download has started before the list is taken.
        state(events, "slow", "INPROGRESS")

        val list = JsonParser.parseString(page.call("downloadsFilesList")).asJsonObject["payload"].asJsonArray
        // Compared as a set because the listing's order is not asserted.
        assertEquals(setOf("a" to "COMPLETED", "slow" to "INPROGRESS"),
            list.map { it.asJsonObject["id"].asString to it.asJsonObject["state"].asString }.toSet())
        val status = JsonParser.parseString(page.call("downloadsFilesStatus",
            CommandDownloadFilesStatus("status", "request", listOf(CommandDownloadFilesStatusItem("a"))))).asJsonObject
        // The status answer nests its items under payload.result.
        assertEquals("COMPLETED", status["payload"].asJsonObject["result"].asJsonArray[0].asJsonObject["state"].asString)

        val cancel = JsonParser.parseString(page.call("downloadsFilesCancel", CommandWithIdsBase("cancel", "request", listOf("slow")))).asJsonObject
        // Cancellation answers ok right away, and a CANCELED frame should follow.
        assertTrue(cancel["payload"].asJsonObject["ok"].asBoolean)
        state(events, "slow", "CANCELED")

        // Closing "a" removes it from the list, while the canceled "slow" stays listed.
        page.call("downloadsFilesClose", CommandWithIdsBase("close", "request", listOf("a")))
        val left = JsonParser.parseString(page.call("downloadsFilesList")).asJsonObject["payload"].asJsonArray
        assertEquals(listOf("slow"), left.map { it.asJsonObject["id"].asString })
    }
}
