/*
 * Downloads tiles one at a time over HTTP, encrypts each one and inserts it into a SQLite file
 * laid out like MBTiles. The database is opened in the constructor and shared by every
 * downloadTile call, so callers fetch all the tiles they need and then call close once.
 */
package ru.cytador.tca.util.cache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex
import ru.cytador.tca.util.Cryptography

/**
 * Fetches tiles of a tile source into the MBTiles file at path, in the form the map route reads:
 * TMS rows, each tile encrypted with its own key (util/Cryptography).
 */
class CustomMapTileProviderBasic(context: Context, private val tileSource: ITileSource, path: String) {
    private val client = OkHttpClient()
    /**
     * Both tables are created only if missing, so reopening an existing file adds to it. The tiles
     * table has no key, so downloading the same tile twice stores two rows.
     */
    private val database: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(path, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        execSQL("CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT)")
    }

    @Throws(IOException::class)
    fun downloadTile(zoom: Int, x: Int, y: Int) {
        // The cast throws ClassCastException for any source that is not an OnlineTileSourceBase.
        val url = (tileSource as OnlineTileSourceBase).getTileURLString(MapTileIndex.getTileIndex(zoom, x, y))
        // execute blocks until the response arrives, so downloadTile must run off the main thread.
        // A non-2xx answer throws before anything is written, and use closes the response either
        // way.
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("tile $zoom/$x/$y: HTTP ${response.code}")
            response.body!!.bytes()
        }
        // Flips the slippy-map y into a TMS row. At zoom 2, y 0 becomes row 3 and y 3 becomes row
        // 0.
        val row = (1 shl zoom) - y - 1
        // The key is derived from the stored TMS row, not from y, so a reader can rebuild it from
        // the row it finds. The !! throws if no key pair comes back.
        val key = Cryptography.generateKeyFromTile("$zoom,$x,$row")!!
        val encrypted = ByteArrayOutputStream()
        // The whole tile is encrypted in memory before the insert.
        Cryptography.encryptFile("AES/CBC/PKCS5Padding", key.first, key.second,
            ByteArrayInputStream(bytes), encrypted)
        database.insert("tiles", null, ContentValues().apply {
            put("zoom_level", zoom)
            put("tile_column", x)
            put("tile_row", row)
            put("tile_data", encrypted.toByteArray())
        })
    }

    fun close() = database.close()
}
