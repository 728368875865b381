/*
 * Checks the data-package routes against a MockWebServer whose dispatcher picks each reply by
 * method and path. Packages download into the load folder under their upload path, with hash and
 * error statuses. Stored packages are listed from their metadata and deleted. MOVE requests fetch
 * into and upload out of the store, and server files are saved or opened. Statuses arrive on the
 * downloadDataPackageStatus stream and are read back per id.
 */
package ru.cytador.tca

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cytador.tca.openapi.DataPackageDownloadsPath
import ru.cytador.tca.openapi.DataPackageLink
import ru.cytador.tca.openapi.FileHash
import ru.cytador.tca.openapi.StatusDownloadDataPackage
import ru.cytador.tca.util.SharedPreferencesHandler

@RunWith(RobolectricTestRunner::class)
class DataPackageTest {
    /**
     * Holds only the accepted PUT requests. It is filled on the server thread and read after the
     * test has waited for the upload's status.
     */
    private val uploads = mutableListOf<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                // This branch must stay above the general PUT branch, or /refuse would be
                // accepted.
                request.method == "PUT" && request.path == "/refuse" -> MockResponse().setResponseCode(403)
                request.method == "PUT" -> MockResponse().setResponseCode(200).also { uploads.add(request) }
                // /taken.map serves a valid body, so its failure can only come from the folder in
                // its way.
                request.path == "/good.map" || request.path == "/taken.map" -> MockResponse().setBody("good map")
                request.path == "/other.map" -> MockResponse().setBody("other map")
                // At 10000 bytes a second the 20000-byte body takes about two seconds. That is
                // long enough for progress events and for the repeated request to arrive while the
                // first download is still running.
                request.path == "/big.map" -> MockResponse().setBody("b".repeat(20_000)).throttleBody(10_000, 1, java.util.concurrent.TimeUnit.SECONDS)
                else -> MockResponse().setResponseCode(500)
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * A getter, so the preference is re-read at every use.
     */
    private val load get() = File(SharedPreferencesHandler.getSharedMapLoadPreference())

    /**
     * Lowercase hex with two digits per byte.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The size is fixed at 8, the length of "good map". A hash is attached only when one is given.
     */
    private fun link(id: String, path: String, upload: String, hash: String? = null) = DataPackageLink(
        id = id, name = id, size = 8, download = server.url(path).toString(), upload = upload,
        hash = hash?.let { listOf(FileHash("md5", it)) })

    /**
     * Waits until some status names this id, quoted so that one id does not match inside another.
     * Only the first status for the id is returned.
     */
    private fun status(events: TestPage.Events, id: String): String {
        TestDevice.waitFor { events.all("downloadDataPackageStatus").any { it.contains("\"$id\"") } }
        return events.all("downloadDataPackageStatus").map { Gson().fromJson(it, StatusDownloadDataPackage::class.java) }
            .first { it.id == id }.status
    }

    @Test
    fun packagesDownloadIntoTheStoreWithTheirStatus() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        // "other" gets the hash of a different text, so a mismatch is expected. "broken" falls to
        // the dispatcher's 500.
        page.call("downloadDataPackage", link("good", "/good.map", "/v/good.map", md5("good map")))
        page.call("downloadDataPackage", link("other", "/other.map", "/v/other.map", md5("not this")))
        page.call("downloadDataPackage", link("broken", "/broken.map", "/v/broken.map"))
        page.call("downloadDataPackage", link("big", "/big.map", "/v/big.map"))
        page.call("downloadDataPackage", link("big", "/big.map", "/v/big.map"))
        // A directory is created where the package file should go, before the request is made.
        File(load, "v/taken.map/inside").mkdirs()
        page.call("downloadDataPackage", link("taken", "/taken.map", "/v/taken.map"))

        assertEquals("DOWNLOAD", status(events, "good"))
        assertEquals("good map", File(load, "v/good.map").readText())
        assertEquals("ERROR_HASH", status(events, "other"))
        assertEquals("ERROR_DOWNLOAD", status(events, "broken"))
        assertEquals("DOWNLOAD", status(events, "big"))
        assertTrue(events.all("downloadDataPackageProgress").any { it.contains("\"big\"") })
        // a folder in the way of the file: the package is not there
        assertEquals("ERROR_DOWNLOAD", status(events, "taken"))
        // asked for twice while it runs, the one download reports once
        Thread.sleep(300)
        // The sleep and idle let any second status for "big" arrive before the count.
        TestDevice.idle()
        assertEquals(1, events.all("downloadDataPackageStatus").count { it.contains("\"big\"") })
    }

    @Test
    fun storedPackagesAreListedAndDeleted() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        File(load, "v/region").mkdirs()
        // A minimal package: a metadata table whose id row the listing reads.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(File(load, "v/region/north.map"), null).apply {
            execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            execSQL("INSERT INTO metadata VALUES ('id', ?)", arrayOf("north-1"))
            close()
        }

        val list = JsonParser.parseString(page.call("getAllLinkDataPackage")).asJsonObject["packages"].asJsonArray
        // The listed upload is the path relative to the load folder.
        assertEquals("north-1" to "v/region/north.map",
            list[0].asJsonObject["id"].asString to list[0].asJsonObject["upload"].asString)

        // Deletion takes relative paths, and the resulting status uses the path as its id.
        page.call("deleteDataPackage", DataPackageDownloadsPath(listOf("v/region/north.map")))
        assertEquals("DELETE_PACKAGE", status(events, "v/region/north.map"))
        assertFalse(File(load, "v/region/north.map").exists())
    }

    @Test
    fun moveRequestsReceiveAndSendStoreFiles() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        // The destination is relative to the store, so the fetched file lands at in/good.map.
        val receive = page.request("/receive", method = "MOVE",
            headers = mapOf("origin_place" to server.url("/good.map").toString(), "destination" to "/in"))!!
        assertEquals(200, receive.statusCode)
        TestDevice.waitFor { File(load, "in/good.map").exists() }

        File(ru.cytador.tca.util.FileUtils.rootPath, "out.txt").writeText("upload me")
        page.request("/send", method = "MOVE", headers = mapOf("origin_place" to "/out.txt", "destination" to server.url("/put").toString()))
        // the upload worker is told the file's size
        val works = androidx.work.WorkManager.getInstance(page.activity)
        var size = -1
        // Polls the unique work named after the origin path and keeps the largest size any of its
        // runs reported. "upload me" is 9 bytes.
        TestDevice.waitFor { works.getWorkInfosForUniqueWork("/out.txt").get().forEach { size = maxOf(size, it.progress.getInt("size", -1)) }; size >= 0 }
        assertEquals(9, size)
        assertEquals("DOWNLOAD", status(events, "/out.txt"))
        assertTrue(uploads.single().body.readUtf8().contains("upload me"))
        // Without a destination the request is refused with 400.
        assertEquals(400, page.request("/send", method = "MOVE", headers = mapOf("origin_place" to "/out.txt"))!!.statusCode)

        // The server refuses this upload, so a second status for /out.txt should report
        // ERROR_DOWNLOAD.
        page.request("/send", method = "MOVE", headers = mapOf("origin_place" to "/out.txt", "destination" to server.url("/refuse").toString()))
        TestDevice.waitFor { events.all("downloadDataPackageStatus").count { it.contains("/out.txt") } == 2 }
        assertEquals("ERROR_DOWNLOAD", Gson().fromJson(events.all("downloadDataPackageStatus").last { it.contains("/out.txt") }, StatusDownloadDataPackage::class.java).status)

        // A zip file starts with the bytes "PK".
        assertTrue(TestPage.read(page.request("/test/webapp.zip")!!.data).startsWith("PK"))
    }

    @Test
    fun fileFromServerIsFetchedAndOpenedAfterDownload() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val moved = File(ru.cytador.tca.util.FileUtils.rootPath, "moved.map")
        // The upload field is an absolute path, and the file should end up there rather than in
        // the app's Downloads folder.
        page.call("moveFileFromServer", link("moved", "/good.map", moved.path))
        assertEquals("DOWNLOAD", status(events, "moved"))
        assertEquals("good map", moved.readText())
        assertFalse(File(page.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "good.map").exists())

        // The file is expected under download/ in the load folder, and the started activity
        // carries an ACTION_VIEW intent inside its EXTRA_INTENT.
        page.call("openFileIntent", ru.cytador.tca.openapi.OpenFile("", link = link("opened", "/other.map", "/opened.map")))
        TestDevice.waitFor { org.robolectric.Shadows.shadowOf(page.activity).peekNextStartedActivity() != null }
        val view = org.robolectric.Shadows.shadowOf(page.activity).nextStartedActivity
            .getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        assertEquals(android.content.Intent.ACTION_VIEW, view.action)
        assertEquals("other map", File(load, "download/opened.map").readText())
    }
}
