/*
 * Tests the app's file routes on a real main screen, checking each reply and the files that end up
 * on disk under FileUtils.rootPath. Each test sends JSON bodies to routes through a TestPage and
 * decodes the replies with Gson. Some routes answer in their reply, and others report later
 * through events such as "resultFileOperation", "statusMoveOperation" or "resultImportFile". Each
 * test creates its Events listener before the calls whose events it reads. Intents the routes
 * start are read back from Robolectric shadows of the activity.
 */
package ru.cytador.tca

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.cytador.tca.openapi.ArchiveOperationData
import ru.cytador.tca.openapi.ImageExif
import ru.cytador.tca.openapi.ImportFile
import ru.cytador.tca.openapi.ImportFileURI
import ru.cytador.tca.openapi.ListStorageFile
import ru.cytador.tca.openapi.OpenFile
import ru.cytador.tca.openapi.OpenOperationData
import ru.cytador.tca.openapi.ReadDirOperationData
import ru.cytador.tca.openapi.ReadOperationData
import ru.cytador.tca.openapi.ResultFileOperationData
import ru.cytador.tca.openapi.StatusMove
import ru.cytador.tca.openapi.StatusStorage
import ru.cytador.tca.openapi.StorageFile
import ru.cytador.tca.openapi.WriteAppendOperationData
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler

@RunWith(RobolectricTestRunner::class)
class FileRoutesTest {
    /**
     * Being a getter, this calls mkdirs on every read, so the folder exists before any path under
     * it is built; the Boolean from mkdirs is ignored, so a folder that already exists is fine.
     */
    private val docs get() = File(FileUtils.rootPath, "docs").apply { mkdirs() }

    /**
     * Only fits routes whose direct reply is a ResultFileOperationData; routes that reply with
     * another shape, or only through events, are called with call instead.
     */
    private fun TestPage.op(route: String, body: Any): ResultFileOperationData =
        Gson().fromJson(call(route, body), ResultFileOperationData::class.java)

    /**
     * Other StorageFile fields keep their defaults; routes take this either as the whole body or
     * as the target inside an operation's data.
     */
    private fun file(path: String) = StorageFile(path = path)

    /** The resultFileOperation event of that operation, waiting for it. */
    private fun result(events: TestPage.Events, operation: String): ResultFileOperationData {
        // A lambda rather than a value, so both the wait and the lookup below re-read every event
        // received so far instead of a snapshot.
        val parsed = { events.all("resultFileOperation").map { Gson().fromJson(it, ResultFileOperationData::class.java) } }
        TestDevice.waitFor { parsed().any { it.typeOperation == operation } }
        // If the operation reported more than once, the earliest matching event is returned.
        return parsed().first { it.typeOperation == operation }
    }

    @Test
    fun filesAreOpenedWrittenReadListedAndDeleted() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val path = File(docs, "a.txt").path

        // Opening a path that does not exist yet in mode "r" is refused with NOT_FILE, while mode
        // "w" succeeds and leaves a file that later reads find.
        assertEquals("NOT_FILE", page.op("openFile", OpenOperationData("r", file(path))).result)
        assertEquals("SUCCESS", page.op("openFile", OpenOperationData("w", file(path))).result)
        assertEquals("SUCCESS", page.op("writeFile", WriteAppendOperationData(true, "hello", file(path))).result)
        assertEquals("SUCCESS", page.op("closeFile", file(path)).result)
        page.op("openFile", OpenOperationData("a", file(path)))
        // The handle was opened in append mode, so a read on it answers ERROR_ATTRIBUTE: the open
        // mode limits which operations a handle allows.
        assertEquals("ERROR_ATTRIBUTE", page.op("readFile", ReadOperationData(true, 0, file(path))).result)
        page.op("appendFile", WriteAppendOperationData(true, " world", file(path)))
        page.op("closeFile", file(path))
        // Once closed, the path has no handle, so reads answer NOT_OPEN until it is opened again.
        assertEquals("NOT_OPEN", page.op("readFile", ReadOperationData(true, 0, file(path))).result)
        page.op("openFile", OpenOperationData("r", file(path)))
        // Size 0 returns the whole text: "hello" from the write followed by " world" from the
        // append.
        assertEquals("hello world", page.op("readFile", ReadOperationData(true, 0, file(path))).data)
        page.op("closeFile", file(path))

        // The listing gives names relative to the folder, not full paths, and here only the one
        // file exists.
        val dir = page.op("readDir", file(docs.path))
        assertEquals(listOf("a.txt"), Gson().fromJson(dir.data, ReadDirOperationData::class.java).paths)
        assertEquals("SUCCESS", page.op("deleteFile", file(path)).result)
        assertFalse(File(path).exists())
        // The first event awaited is an OPEN, so operations that also reply directly still post
        // their results to the event stream.
        assertEquals("OPEN", Gson().fromJson(events.await("resultFileOperation"), ResultFileOperationData::class.java).typeOperation)
    }

    @Test
    fun binaryWriteKeepsItsBytes() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val path = File(docs, "b.bin").path
        page.op("openFile", OpenOperationData("w", file(path)))
        // With the text flag false, the string is empty and the byte array is what gets written,
        // byte for byte.
        assertEquals("SUCCESS", page.op("writeFile", WriteAppendOperationData(false, "", file(path), byteArrayOf(1, 2, 3))).result)
        page.op("closeFile", file(path))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(path).readBytes())

        // a sized read past the end gives the bytes there are, as bytes
        page.op("openFile", OpenOperationData("r", file(path)))
        // Ten bytes are asked for and three exist, so size reports 3; the bytes themselves come in
        // the READ event's byteArray, not in this reply.
        assertEquals(3L, page.op("readFile", ReadOperationData(false, 10, file(path))).size)
        assertArrayEquals(byteArrayOf(1, 2, 3), result(events, "READ").byteArray)
    }

    @Test
    fun storageRowsFollowTheOperations() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val path = File(docs, "c.txt").path
        page.op("openFile", OpenOperationData("w", file(path)))
        page.op("writeFile", WriteAppendOperationData(true, "12345", file(path)))
        page.op("closeFile", file(path))

        // The reply is not used: the row arrives in a READ_STORAGE_FILE event whose data is a
        // StorageFile in JSON.
        page.call("readStorageFile", file(path))
        val row = Gson().fromJson(result(events, "READ_STORAGE_FILE").data, StorageFile::class.java)
        // 5 is the length of "12345", so the row's size follows the written content.
        assertEquals(5L, row.size)
        // Both times are numeric strings; the file was written after it was created, so the
        // modification time is not earlier.
        assertTrue(row.lastModif!!.toLong() >= row.dataCreate!!.toLong())

        page.call("readAllStorageFile")
        val all = result(events, "READ_ALL_STORAGE_FILE")
        // The open, write and close on one path leave a single row for it in the list of all rows.
        assertEquals(listOf(path), Gson().fromJson(all.data, ListStorageFile::class.java).listStorage.map { it.path })
    }

    @Test
    fun archiveZipsAndUnzips() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        // A nested file makes the archive recurse into subfolders.
        File(docs, "sub").mkdirs(); File(docs, "sub/x.txt").writeText("x")
        val zip = File(FileUtils.rootPath, "docs.zip")

        // The true flag selects archiving: the first path is the zip to create and the StorageFile
        // is the folder to pack.
        page.call("archiveFile", ArchiveOperationData(true, zip.path, file(docs.path)))
        assertEquals("SUCCESS", result(events, "ARCHIVE").result)
        // Only the entry name's ending is checked, so the prefix the archiver puts before x.txt
        // does not matter.
        assertTrue(ZipFile(zip).entries().toList().any { it.name.endsWith("x.txt") })

        val out = File(FileUtils.rootPath, "out")
        // The false flag unpacks the zip given as the StorageFile into the out folder.
        page.call("archiveFile", ArchiveOperationData(false, out.path, file(zip.path)))
        assertEquals("SUCCESS", result(events, "UNARCHIVE").result)
        // The whole tree is searched because the test does not fix the folder layout under out.
        assertEquals("x", out.walkTopDown().first { it.name == "x.txt" }.readText())
    }

    @Test
    fun filesAreSharedAndOpenedInOtherApps() {
        val page = TestPage(TestDevice.openMainScreen())
        val f = File(docs, "d.txt").apply { writeText("d") }
        page.call("sentIntentFile", file(f.path))
        // The started activity wraps the real intent in EXTRA_INTENT, and that inner intent is a
        // SEND.
        val share = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        page.call("openFileIntent", OpenFile(f.path))
        // The open intent is started from work queued on the main looper, so the queue is run
        // before the started activity is read.
        TestDevice.idle()
        val view = shadowOf(page.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The view intent carries a content URI from the app's FileProvider authority rather than
        // a plain file path.
        assertEquals(Intent.ACTION_VIEW to "ru.cytador.tca.production.provider", view.action to view.data!!.authority)
    }

    @Test
    fun storageStatusAndMoveBetweenDeviceAndSd() {
        val page = TestPage(TestDevice.openMainScreen())
        val status = Gson().fromJson(page.call("getStatusStorage"), StatusStorage::class.java)
        // With no SD card the status has exist false, and a move answers NOT_FOUND_SD directly
        // without starting.
        assertEquals(false, status.exist)
        assertEquals("{\"status\":\"NOT_FOUND_SD\"}", page.call("moveFolder"))

        val sd = TestDevice.addSdCard()
        // A file is put into the current map-load folder so the move has content to carry.
        File(SharedPreferencesHandler.getSharedMapLoadPreference(), "v/map.map").writeText("m")
        val events = page.Events()
        // The reply only says the move started; progress and the outcome come as
        // statusMoveOperation events.
        assertEquals("{\"status\":\"START_OPERATION\"}", page.call("moveFolder"))
        TestDevice.waitFor { events.all("statusMoveOperation").any { it.contains("SUCCESS") } }
        // After the move, the saved map-load folder is the card's kpo folder and relative paths
        // inside it are kept.
        assertEquals(File(sd, "kpo").path, SharedPreferencesHandler.getSharedMapLoadPreference())
        assertEquals("m", File(sd, "kpo/v/map.map").readText())
        // The first status event is WORK, sent before the final SUCCESS.
        assertEquals("WORK", Gson().fromJson(events.all("statusMoveOperation").first(), StatusMove::class.java).status)
        File(FileUtils.rootPath, "kpo").mkdirs()
        // Once a kpo folder exists under the root path, another move is refused with
        // FOUND_TARGET_FOLDER.
        assertEquals("{\"status\":\"FOUND_TARGET_FOLDER\"}", page.call("moveFolder"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exifOfJpeg() {
        val page = TestPage(TestDevice.openMainScreen())
        val jpeg = File(docs, "p.jpg")
        jpeg.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_MAKE, "TCA"); saveAttributes() }

        // The reply is a JSON object with camelCase keys and string values, even for numbers such
        // as the width.
        val exif = JsonParser.parseString(page.call("getImageExifData", ImageExif(jpeg.path))).asJsonObject
        assertEquals("TCA", exif["make"].asString)
        // "8" is the width of the 8 by 8 bitmap written above.
        assertEquals("8", exif["imageWidth"].asString)
    }

    @Test
    fun importsOpenPickersAndReportThePick() {
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val picked = File(docs, "e.txt").apply { writeText("picked") }
        val shadow = shadowOf(page.activity)

        page.call("importGallery")
        val gallery = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.data)
        // The picker's result is fed back by hand with a file URI, as the gallery would return
        // one.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val result = Gson().fromJson(events.await("resultImportFile"), ImportFile::class.java)
        // For a file URI the reported path is the file's own path.
        assertEquals("SUCCESS" to picked.path, result.status to result.path)

        page.call("importFile")
        val document = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.intent.action)
        shadow.receiveResult(document.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick still reports, as a second resultImportFile event with status ERROR.
        TestDevice.waitFor { events.all("resultImportFile").size == 2 }
        assertEquals("ERROR", Gson().fromJson(events.all("resultImportFile")[1], ImportFile::class.java).status)

        page.call("importVideoGallery")
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadow.nextStartedActivityForResult.intent.data)
        page.call("importChooseApp")
        // The video and choose-app pickers are checked only for the intents they start.
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.nextStartedActivityForResult.intent.action)

        // The route answers with the file's content as text for both a file URI and a content URI
        // from the app's FileProvider.
        assertEquals("picked", page.call("dataFileFromURI", ImportFileURI(Uri.fromFile(picked).toString())))
        val content = FileProvider.getUriForFile(page.activity, "ru.cytador.tca.production.provider", picked)
        assertEquals("picked", page.call("dataFileFromURI", ImportFileURI(content.toString())))
    }
}
