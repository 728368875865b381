/*
 * Tests map-area caching against a MockWebServer. The server's dispatcher records each tile path,
 * can refuse every request with 503, and can hold each tile behind a latch. Each test points
 * serverHost at the server, starts downloadIntoMap for one area and reads the outcome from
 * resultDownloadIntoMap events. The download runs as WorkManager work, so cancelling that work
 * stops it. The server is shut down after each test.
 */
package ru.cytador.tca

import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cytador.tca.openapi.MapFileInfo
import ru.cytador.tca.openapi.MapSettings
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.cache.MetaDataFileBase
import ru.cytador.tca.util.cache.data.MetaDataCache
import ru.cytador.tca.web.downloadIntoMapMain

@RunWith(RobolectricTestRunner::class)
class MapCacheTest {
    /**
     * Read on the server's thread; when set, every request gets 503 and is not recorded.
     */
    private var refuse = false
    /** While set, each tile waits for it to open. */
    private var gate: CountDownLatch? = null
    /**
     * Synchronized because the dispatcher adds on server threads while the test reads.
     */
    private val tiles = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (refuse) return MockResponse().setResponseCode(503)
                // The path is recorded before waiting at the gate, so the count includes requests
                // still held.
                tiles.add(request.path!!)
                // Waits at most 10 seconds, so a gate that never opens cannot hang the server.
                gate?.await(10, TimeUnit.SECONDS)
                // The body repeats the z/x/y part of the path, so each cached tile can be matched
                // to its request.
                return MockResponse().setBody("tile ${request.path!!.removePrefix("/dvina/tile/")}")
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    // bounds as CacheWorker reads them: north, south, east, west
    private val area = MapFileInfo("cache-1", "custom", null, "s", "Кэш", 1, 2, listOf(10f, -10f, 10f, -10f),
        "DVINA_SAT", "/s/custom/cache.map")

    /**
     * Reads status from the first resultDownloadIntoMap event.
     */
    private fun result(events: TestPage.Events) =
        JsonParser.parseString(events.await("resultDownloadIntoMap")).asJsonObject["status"].asString

    @Test
    fun areaIsCachedFromTheAppsServerThenServedAndListed() {
        val page = TestPage(TestDevice.openMainScreen())
        page.call("setMapSettings", MapSettings(serverHost = server.url("/").toString()))
        val events = page.Events()

        // The route answers at once with an empty string; the outcome comes as an event.
        assertEquals("", page.call("downloadIntoMap", area))
        assertEquals("SUCCESS", result(events))
        // zoom 1: x 0..1, y 0..1; zoom 2: x 1..2, y 1..2
        assertEquals(8, tiles.size)
        tiles.map { it.removePrefix("/dvina/tile/") }.forEach {
            val (z, x, y) = it.split("/")
            // The type, dir and name in the query come from the area's "s" and "custom" fields and
            // its cache.map path; the served body equals the tile the server sent.
            assertEquals("tile $it", TestPage.read(page.request("/maps.php?type=s&dir=custom&name=cache&x=$x&y=$y&z=$z")!!.data))
        }

        val listed = JsonParser.parseString(page.call("getAllLinkDataPackage")).asJsonObject["packages"].asJsonArray
        assertEquals("cache-1", listed.single().asJsonObject["id"].asString)
        // The stored north, south, east, west of 10, -10, 10, -10 are listed as west, south, east,
        // north: [-10, -10, 10, 10].
        assertEquals("[-10.0,-10.0,10.0,10.0]", listed.single().asJsonObject["bounds"].toString())

        // a second batch of metadata goes into the same file
        val meta = MetaDataFileBase(File(SharedPreferencesHandler.getSharedMapLoadPreference(), "s/custom/cache.map").path)
        assertTrue(meta.setMetaData(arrayListOf(MetaDataCache("a", "1"))))
        assertTrue(meta.setMetaData(arrayListOf(MetaDataCache("b", "2"))))
    }

    @Test
    fun cancelledDownloadStopsAndReportsOnce() {
        val page = TestPage(TestDevice.openMainScreen())
        page.call("setMapSettings", MapSettings(serverHost = server.url("/").toString()))
        val events = page.Events()
        // The closed gate holds the first tile, so the work is still running when it is asked for
        // and cancelled.
        gate = CountDownLatch(1)
        page.call("downloadIntoMap", area)
        TestDevice.waitFor { tiles.size == 1 }
        // its result is asked for once more while it runs
        val works = WorkManager.getInstance(page.activity)
        val running = works.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get()
        // A second caller waits on the same running work with its info list already complete.
        page.fragment.lifecycleScope.launch { downloadIntoMapMain(CompletableDeferred(running), works, page.bridge, area) }
        TestDevice.idle()

        works.cancelAllWork()
        // Cancelling the work reports CANCEL while the first tile is still held.
        assertEquals("CANCEL", result(events))
        gate!!.countDown()
        // After the gate opens, the sleep gives any further requests time to arrive before the
        // count is checked.
        Thread.sleep(1000)
        TestDevice.idle()
        assertTrue(tiles.toString(), tiles.size < 8)
        // Two callers waited on the work, yet only one result event is sent.
        assertEquals(1, events.all("resultDownloadIntoMap").size)
    }

    @Test
    fun refusingServerEndsInFailure() {
        val page = TestPage(TestDevice.openMainScreen())
        page.call("setMapSettings", MapSettings(serverHost = server.url("/").toString()))
        val events = page.Events()
        // Set after the settings call, so the first request of the download is already refused.
        refuse = true
        page.call("downloadIntoMap", area)
        assertEquals("ERROR", result(events))
    }
}
