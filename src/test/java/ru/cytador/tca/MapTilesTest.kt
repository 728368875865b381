/*
 * Checks the map routes a page reaches under /maps.php once the main screen is up. Each test
 * writes encrypted tiles or JSON files into the map folder the app loads from, requests them
 * through TestPage.map, and compares MIME type, body or status. putTile stores each tile under the
 * TMS row 2^z - y - 1, so a request by x, y and z finds it. Vector tiles are stored gzipped and
 * come back as plain text; other tiles come back as written. Some vector and bounds requests are
 * answered with text that no test file holds.
 */
package ru.cytador.tca

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.cytador.tca.util.Cryptography
import ru.cytador.tca.util.SharedPreferencesHandler

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapTilesTest {

    /** Writes one tile into an MBTiles map file, encrypted with the key of its "z,x,row". */
    private fun putTile(file: File, z: Int, x: Int, row: Int, data: ByteArray) {
        // The map file may sit in folders that do not exist yet, such as v/region under the load
        // folder, and openOrCreateDatabase needs them.
        file.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // IF NOT EXISTS lets later calls add more tiles to the same file.
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        // Each tile gets its own key and IV, derived from the stored "z,x,row" text with the
        // flipped row, not the request's y.
        val key = Cryptography.generateKeyFromTile("$z,$x,$row")!!
        val encrypted = ByteArrayOutputStream()
        Cryptography.encryptFile("AES/CBC/PKCS5Padding", key.first as SecretKey, key.second as IvParameterSpec,
            ByteArrayInputStream(data), encrypted)
        db.insert("tiles", null, ContentValues().apply {
            put("zoom_level", z); put("tile_column", x); put("tile_row", row); put("tile_data", encrypted.toByteArray())
        })
        db.close()
    }

    /**
     * use closes the GZIPOutputStream before toByteArray, and closing writes the gzip trailer;
     * reading the buffer any earlier would give a truncated stream.
     */
    private fun gzip(text: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(text.toByteArray()) } }.toByteArray()

    /**
     * Throws a NullPointerException when the client did not intercept the request, so a test stops
     * at that request.
     */
    private fun body(response: WebResourceResponse?) = response!!.data.readBytes().decodeToString()

    private fun TestPage.map(query: String) = request("/maps.php?$query")

    /**
     * A getter, so the preference is read on each use, after openMainScreen has launched the app
     * and set the folder.
     */
    private val load get() = File(SharedPreferencesHandler.getSharedMapLoadPreference())

    @Test
    fun vectorTilesComeFromMapFilesAndWorldFromAssets() {
        val page = TestPage(TestDevice.openMainScreen())
        // z 5, y 10 is row 2^5 - 10 - 1 = 21
        putTile(File(load, "v/region/north.map"), 5, 3, 21, gzip("vector 5/3/10"))

        // dir and name select v/region/north.map, and y=10 at z=5 finds the tile stored under row
        // 21.
        val tile = page.map("type=v&dir=region&name=north&x=3&y=10&z=5")!!
        assertEquals("application/DVT", tile.mimeType)
        // The tile was stored gzipped, so getting plain text back shows that the route both
        // decrypts and decompresses it.
        assertEquals("vector 5/3/10", body(tile))
        // north.map has no zoom-1 tile, yet this request gets world text, while the missing zoom-5
        // tile at the end gets 404.
        assertEquals("world 1/1/0", body(page.map("type=v&dir=region&name=north&x=1&y=0&z=1")))
        assertEquals("world 0/0/0", body(page.map("type=v&name=world&x=0&y=0&z=0")))
        assertEquals("world 0/0/0", body(page.request("/dvina/?type=v&name=world&x=0&y=0&z=0")))
        assertEquals(404, page.map("type=v&dir=region&name=north&x=4&y=10&z=5")!!.statusCode)
    }

    @Test
    fun rasterDemAndBoundsTiles() {
        val page = TestPage(TestDevice.openMainScreen())
        // Row 5 is 2^3 - 2 - 1 for y=2, the y that both requests below use.
        putTile(File(load, "s/sat.map"), 3, 2, 5, "raster".toByteArray())
        putTile(File(load, "d/world.map"), 3, 2, 5, "dem".toByteArray())

        val raster = page.map("type=s&name=sat&x=2&y=2&z=3")!!
        // Raster tiles are stored without gzip and come back exactly as written.
        assertEquals("image/webp" to "raster", raster.mimeType to body(raster))
        // With no name given, type=d reads d/world.map, the only DEM file written here.
        val dem = page.map("type=d&x=2&y=2&z=3")!!
        assertEquals("image/DRT" to "dem", dem.mimeType to body(dem))
        assertEquals(404, page.map("type=d&x=2&y=2&z=10")!!.statusCode)
        // The body names the tile as z/x/y, here 1/0/1 for x=0, y=1, z=1, with no bounds file
        // written.
        assertEquals("bounds 1/0/1", body(page.map("type=bounds&x=0&y=1&z=1")))
    }

    @Test
    fun elevationsAreReadFromAltitudeTilePixels() {
        val page = TestPage(TestDevice.openMainScreen())
        // height = -10000 + (R * 65536 + G * 256 + B) / 10: (1, 136, 32) gives 38 m
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(1, 136, 32)) }
        // PNG keeps the pixel exact, so decoding gives back (1, 136, 32): 65536 + 34816 + 32 =
        // 100384, and 100384 / 10 - 10000 = 38.4.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // just south-east of lat 0, lon 0 lies zoom-13 tile x 4096, y 4096: row 2^13 - 4096 - 1 = 4095
        putTile(File(load, "alt.map"), 13, 4096, 4095, png)

        // The 38.4 m height is reported as the whole number 38.
        assertEquals("{\"elevation\":[38]}", body(page.map("type=alt&lat=-0.001&lon=0.001")))
        // ll lists lat,lon pairs split by ';'. Both points fall in the same zoom-13 tile, so each
        // reads the same pixel colour.
        assertEquals("{\"elevation\":[38,38]}", body(page.map("type=alts&ll=-0.001,0.001;-0.002,0.002")))
    }

    @Test
    fun configStyleIconsAndFonts() {
        val page = TestPage(TestDevice.openMainScreen())
        // config=map returns config_map.json from the load folder unchanged; style=r does the same
        // with style_region.json.
        File(load, "config_map.json").writeText("{\"zoom\":3}")
        File(load, "style_region.json").writeText("{\"layers\":[]}")

        assertEquals("{\"zoom\":3}", body(page.map("config=map")))
        assertEquals("{\"layers\":[]}", body(page.map("style=r")))
        val icon = page.map("icon=marker")!!
        assertEquals("image/png", icon.mimeType)
        // 0x89 is the first byte of the PNG signature, so this confirms the icon is a PNG without
        // comparing whole files.
        assertEquals(0x89, icon.data.read())
        assertEquals("glyphs 0-255", body(page.map("font=Regular&range=0-255")))
        // Only the 0-255 range of the Regular font exists, so the next range gives 404.
        assertEquals(404, page.map("font=Regular&range=256-511")!!.statusCode)
    }
}
