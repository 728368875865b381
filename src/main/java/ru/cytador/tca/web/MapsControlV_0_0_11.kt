/*
 * Serves the map web page's intercepted requests from local data: map tiles, bounds, elevation
 * values, config files, icons and fonts, each returned as a WebResourceResponse. mbTilesResponse
 * is the single entry point; it picks a handler from the parsed request parameters, and any
 * failure becomes a bare 404. Tiles come from per-type .map databases under
 * sharedMapLoadPreference, or, for zooms below 2 and for bounds, from two bundled asset databases
 * that are copied to the database path when the object is built. Every tile passes through
 * decryptTile, whose AES key is derived from the tile's zoom, column and row. Elevation requests
 * decode a zoom-13 tile into a Bitmap and turn one pixel's RGB into metres.
 */
package ru.cytador.tca.web

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Pair
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import ru.cytador.tca.R
import ru.cytador.tca.database.MbTilesDataBase
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.Cryptography
import ru.cytador.tca.util.ElevationData
import ru.cytador.tca.util.InMemoryWebApp
import ru.cytador.tca.util.RequestParametersData.RequestMaps
import ru.cytador.tca.util.RequestParametersData.RequestMultiplyPoint
import ru.cytador.tca.util.RequestParametersData.RequestOnePoint
import ru.cytador.tca.util.RequestUtils.convertRequestChoice
import ru.cytador.tca.util.RequestUtils.convertRequestFont
import ru.cytador.tca.util.RequestUtils.convertRequestIcon
import ru.cytador.tca.util.RequestUtils.convertRequestMap
import ru.cytador.tca.util.RequestUtils.convertRequestMapAlt
import ru.cytador.tca.util.RequestUtils.convertRequestMapAltS
import ru.cytador.tca.util.RequestUtils.convertRequestMapDem
import ru.cytador.tca.util.RequestUtils.convertRequestTileParameters
import ru.cytador.tca.util.SharedPreferencesHandler.sharedMapLoadPreference
import ru.cytador.tca.util.TileParameters
import timber.log.Timber

/**
 * Both asset copies happen during construction, since the property initialisers below run then, so
 * building this object does disk I/O on the calling thread.
 */
class MapsControlV_0_0_11(activity: Activity) : MapsControl(activity) {

    /**
     * One shared handle for the bundled vector tiles; every access goes through synchronized on
     * it.
     */
    private val mbTilesDataBaseAsset = getMapAsset()
    private val boundsAsset = getBoundsAsset()

    override fun mbTilesResponse(request: WebResourceRequest): WebResourceResponse {
        // Branches are tested in order and the first match wins, so a request carrying both font
        // and type is answered as a font.
        val prms = convertRequestChoice(request)
        try {
            if (prms.font != null) {
                return fontsFileResponse(request)
            }
            if (prms.icon != null) {
                return iconsFileResponse(request)

            }
            if (prms.config != null) {
                return if (prms.config == "map") {
                    handleRequestConfig(sharedMapLoadPreference + "/config_map.json")
                } else {
                    handleRequestConfig(sharedMapLoadPreference + "/config_map.json")
                }
            }
            if (prms.style == "r") {
                return handleRequestConfig(sharedMapLoadPreference + "/style_region.json")
            }
            if (prms.type == "s") { // растр
                return handleMbTilesSputnikRequest(request)
            }
            if (prms.type == "v") {  // вектор
                return handleMbTilesVectorRequest(request)
            }
            if (prms.type == "bounds") {  // вектор
                return boundsResponseFromAssets(request)
            }
            if (prms.type == "d") { // высота


                // Elevation tiles: zoom 10 and above gets a 404, and the file is always
                // <base>/<type>/world.map. If decryption yields null, control falls through the
                // remaining checks to the final 404.
                val p = convertRequestMapDem(request)

                val parameter = convertRequestTileParameters(p.xyz!!)
                // The y index is replaced by the row from convertRequestTileParameters before the
                // database lookup, and the same step appears in every tile handler below.
                p.xyz[1] = parameter.row
                if (parameter.z >= 10) return resp404()
                val pathFile = "$sharedMapLoadPreference/${p.type}/world.map"
                if (!isWithinDir(File(sharedMapLoadPreference), File(pathFile))) return resp404()
                val db = MbTilesDataBase(pathFile)
                // A missing tile throws here, and the catch below turns that into a 404.
                val data = db.getTileFromDataBase(p.xyz)!!

                val tileWebp = decryptTile(data, parameter)
                if (tileWebp != null)
                    return settingResponseRequest("image/DRT", tileWebp)
            }
            if (prms.type == "alt") {
                val p = convertRequestMapAlt(request)
                return handleRequestAltOne(p)
            }
            if (prms.type == "alts") {
                val p = convertRequestMapAltS(request)
                return handleRequestAlts(p)
            }
        } catch (e: Exception) {
            // Any exception from parsing, a missing file, a failed lookup or a non-null assertion
            // ends as a 404 rather than propagating into the WebView.
            e.printStackTrace()
            return resp404()
        }
        return resp404()
    }

    private fun handleMbTilesSputnikRequest(request: WebResourceRequest): WebResourceResponse {

        // Tear apart URL
        val prms = convertRequestMap(request)
        // Raster tiles are decrypted and served as stored, without decompression.
        val paramTile = convertRequestTileParameters(prms.xyz!!)
        prms.xyz[1] = paramTile.row

        val data = getDataFromTileDataBase(prms, paramTile)

        return data?.let { settingResponseRequest("image/webp", it) }
            ?: resp404()

    }

    private fun handleMbTilesVectorRequest(request: WebResourceRequest): WebResourceResponse {
        val prms = convertRequestMap(request)
        val parameters = convertRequestTileParameters(prms.xyz!!)
        prms.xyz[1] = parameters.row
        // Zooms 0 and 1 come from the bundled asset database, so they work before any map file is
        // loaded.
        if (prms.xyz[2].toInt() < 2) {
            return mbTilesResponseFromAssets(request)
        }
        val data = getDataFromTileDataBase(prms, parameters)

        return data?.let {
            // Tiles from files are gunzipped while streaming, with a 1024-byte buffer; the asset
            // path in mbTilesResponseFromAssets serves the decrypted bytes without this step.
            settingResponseRequest("application/DVT", GZIPInputStream(it, 1024))
        } ?: resp404()
    }

    private fun handleBoundsRequest(request: WebResourceRequest): WebResourceResponse {
        val prms = convertRequestMap(request)
        val paramTile = convertRequestTileParameters(prms.xyz!!)
        prms.xyz[1] = paramTile.row

        if (prms.xyz[2].toInt() < 2) {
            return mbTilesResponseFromAssets(request)
        }
        val data = getDataFromTileDataBase(prms, paramTile)
        return data?.let { settingResponseRequest("application/DVT", GZIPInputStream(it, 1024)) }
            ?: resp404()
    }

    private fun getDataFromTileDataBase(
        requestParameter: RequestMaps, tileParameters: TileParameters
    ): InputStream? {
        // Builds <base>/<type>[/<dir>]/<name>.map, leaving out dir when it is null or empty; for
        // example type "v", dir "", name "world" gives <base>/v/world.map.
        var pathFile = sharedMapLoadPreference + "/" + requestParameter.type

        pathFile = if (requestParameter.dir != null && requestParameter.dir != "") {
            pathFile + "/" + requestParameter.dir
        } else
            pathFile

        pathFile = "$pathFile/${requestParameter.name}.map"
        // Request values become path parts, so a resolved path outside the base directory returns
        // null, and callers answer that with a 404.
        if (!isWithinDir(File(sharedMapLoadPreference), File(pathFile))) {
            return null
        }
        val db = MbTilesDataBase(pathFile)
        val data = db.getTileFromDataBase(requestParameter.xyz!!)
        // A null lookup result or a failed decryption both give null.
        return data?.let {
            decryptTile(it, tileParameters)
        }
    }

    fun mbTilesResponseFromAssets(request: WebResourceRequest): WebResourceResponse {
        try {
            Timber.d("Запрос к ассету   ")
            val prms = convertRequestMap(request)
            // The type is forced to "v" whatever the request said, because this database holds
            // only the vector tiles.
            prms.type = "v"
            val paramTile = convertRequestTileParameters(prms.xyz!!)
            prms.xyz[1] = paramTile.row

            // WebView may issue requests concurrently, and this lock serialises all lookups on the
            // one shared asset handle.
            synchronized(mbTilesDataBaseAsset) {
                val data = mbTilesDataBaseAsset.getTileFromDataBaseAsset(prms.xyz)
                data?.let {
                    decryptTile(data, paramTile)?.let { decrypted ->
                        return settingResponseRequest("application/DVT", decrypted)
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
            return resp404()
        }
        return resp404()
    }

    private fun boundsResponseFromAssets(request: WebResourceRequest): WebResourceResponse {
        try {
            Timber.d("Запрос к ассету bounds")
            val prms = convertRequestMap(request)
            prms.type = "bounds"
            val paramTile = convertRequestTileParameters(prms.xyz!!)
            prms.xyz[1] = paramTile.row

            // Same flow as mbTilesResponseFromAssets, but locking and reading the bounds asset.
            synchronized(boundsAsset) {
                val data = boundsAsset.getTileFromDataBaseAsset(prms.xyz)
                data?.let { dt ->
                    decryptTile(dt, paramTile)?.let {
                        return settingResponseRequest("application/DVT", it)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return resp404()
        }

        return resp404()
    }


    private fun handleRequestAltOne(parameters: RequestOnePoint): WebResourceResponse {
        val rsp = ArrayList<Int>()
        // When the tile cannot be decrypted, the list stays empty and the JSON holds no value.
        generateElevate(parameters)?.also { rsp.add(it) }
        val out = ElevationData(rsp).toString().toByteArray()
        return settingResponseRequest("application/json", ByteArrayInputStream(out))
    }

    private fun handleRequestAlts(parameters: RequestMultiplyPoint): WebResourceResponse {
        val elevations = ArrayList<Int>()
        // ll is a list of "a,b" pairs joined by semicolons; each pair's first and second parts are
        // passed, in that order, after the type. A point that yields no elevation adds nothing, so
        // the result can hold fewer values than points. A malformed number throws, and
        // mbTilesResponse answers it with a 404.
        parameters.ll.split(";").forEach { points ->
            val p = points.split(",")
            generateElevate(
                RequestOnePoint(
                    parameters.type, p[0].toDouble(), p[1].toDouble()
                )
            )?.also { elevations.add(it) }
        }
        val out = ElevationData(elevations).toString().toByteArray()
        return settingResponseRequest("application/json", ByteArrayInputStream(out))
    }

    private fun generateElevate(parameters: RequestOnePoint): Int? {
        // Elevation always comes from zoom 13 of <base>/alt.map: the point is mapped to its tile,
        // and the tile's row is flipped for the database lookup.
        val roundPoint =
            getRoundCoordinates(parameters.lat, parameters.lon, 13.0)
        val sqlPoint = getSqlCoordinates(roundPoint.first, roundPoint.second)
        val tileXyz = arrayOf(
            sqlPoint.first.toString(),
            sqlPoint.second.toString(),
            "13"
        )
        val pathFile = "$sharedMapLoadPreference/alt.map"
        val db = MbTilesDataBase(pathFile)
        val data = db.getTileFromDataBase(tileXyz)!!
        // decryptTile derives the key from these parameters, so they have to describe the same
        // tile that was looked up.
        val tileWebp = decryptTile(
            data,
            TileParameters(
                roundPoint.first,
                roundPoint.second,
                13,
                sqlPoint.second.toString(),
                sqlPoint.second
            )
        )
        return tileWebp?.let {
            // image and elevation are computed only when decryption succeeded.
            val image = getImageFromTile(it)
            val elev = getElevation(
                image,
                13,
                parameters.lat,
                parameters.lon,
                roundPoint.first,
                roundPoint.second
            )
            elev
        }
    }

    private fun getRoundCoordinates(lat: Double, lon: Double, zoom: Double): Pair<Int, Int> {
        val latRad = Math.toRadians(lat)
        val z2 = Math.pow(2.0, zoom)
        val xtile = Math.floor((lon + 180) / 360 * z2).toInt()
        // Standard Web Mercator tile indices. For example, lat 0, lon 0 at zoom 13: z2 = 8192, x =
        // floor(0.5·8192) = 4096, the log term is ln(0 + 1) = 0, so y = floor(0.5·8192) = 4096.
        val ytile =
            Math.floor((1 - Math.log(tan(latRad) + 1 / cos(latRad)) / Math.PI) / 2 * z2).toInt()
        return Pair(xtile, ytile)
    }

    //получаем координаты в системе счисления БД SQL
    private fun getSqlCoordinates(x: Int, y: Int): Pair<Int, Int> {
        // Flips the top-origin row to a bottom-origin one at the fixed zoom 13: y = 4096 gives
        // 8191 − 4096 = 4095, and y = 0 gives 8191.
        val sqlY = (Math.pow(2.0, 13.0) - 1 - y).toInt()
        return Pair(x, sqlY)
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun getImageFromTile(data: InputStream): Bitmap {
        // Reads the whole stream into memory, then round-trips it through a Base64 data-URL string
        // before BitmapFactory decodes the bytes.
        val bits = data.readBytes()
        val base64 = Base64.encodeToString(bits, Base64.DEFAULT)
        val urlTileImage = "data:image/webp;base64,$base64"
        val dataAsString = urlTileImage.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        val decodedData = Base64.decode(dataAsString, Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.size)
        // decodeByteArray returns null for undecodable data, and the assertion then throws.
        return image!!
    }

    private fun getElevation(
        image: Bitmap, zoom: Int, lat: Double, lon: Double, cooX: Int, cooY: Int
    ): Int {
        //Преобразуем широту и долготу в pixel корректируя координаты в тайле
        val w = image.width
        val h = image.height
        // Repeats the tile math without flooring, so the part after the decimal point is the
        // position inside the tile.
        val n = 2.0.pow(zoom)
        val xtile = (lon + 180) / 360 * n
        val ytile = (1 - ln(tan(Math.toRadians(lat)) + 1 / cos(Math.toRadians(lat))) / Math.PI) / 2 * n
        // The in-tile fraction is rounded to hundredths, then scaled to pixels. With xtile =
        // 4096.257 and cooX = 4096, x = round(25.7) = 26, and on a 256-pixel tile px =
        // round(0.26·256) = 67.
        val x = Math.round((xtile - cooX) * 100.0)
        val y = Math.round((ytile - cooY) * 100.0)
        // a fraction rounded up to 1.0 would point one pixel past the tile edge
        val px = Math.round((x / 100.0) * w).toInt().coerceAtMost(w - 1)
        val py = Math.round((y / 100.0) * h).toInt().coerceAtMost(h - 1)
        //Получаем значение пиксели
        val pixelColor = image.getPixel(px, py)
        // Android packs colours as ARGB ints, so the shifts pull out red, green and blue, weighted
        // into one 24-bit number.
        val r = ((pixelColor shr 16) and 0xFF) * 65536
        val g = ((pixelColor shr 8) and 0xFF) * 256
        val b = (pixelColor and 0xFF)
        // Height = −10000 + value·0.1, truncated toward zero. For example R = 1, G = 134, B = 160
        // gives 65536 + 34304 + 160 = 100000, which is 10000·0.1 − 10000 = 0 m.
        return ((-10000 + (r + g + b) * 0.1)).toInt()
    }

    private fun handleRequestConfig(filePath: String): WebResourceResponse {
        val f = File(filePath)
        if (!f.exists()) {
            Timber.d(" Файла конфига нет")
            return resp404()
        } else Timber.d("Файл конвфига есть $filePath")

        // The stream is opened here and handed to WebView, which reads it.
        return settingResponseRequest(
            "application/json", f.inputStream()
        )

    }

    private fun getMapAsset(): MbTilesDataBase {
        // The asset is copied over any file already at the database path each time, so the copy
        // always matches the bundled asset.
        val path = activity.getDatabasePath(Constants.getResourceString(R.string.STORE_ASSET))
            .absoluteFile
        val inputStream = activity.assets.open(Constants.getResourceString(R.string.STORE_ASSET))
        val outputStream = FileOutputStream(path.toString())
        val buffer = ByteArray(1024 * 1024)
        var byteCount: Int
        // Copies in 1 MiB chunks until read returns −1 at end of stream.
        while (inputStream.read(buffer)
                .also { byteCount = it } > 0
        ) outputStream.write(buffer, 0, byteCount)
        outputStream.flush()
        outputStream.close()
        inputStream.close()
        Timber.d("Базу данных из ассетов получили")
        return MbTilesDataBase(path.toString())
    }

    /**
     * Same copy procedure as getMapAsset, for the bounds asset.
     */
    private fun getBoundsAsset(): MbTilesDataBase {
        val path =
            activity.getDatabasePath(Constants.getResourceString(R.string.BOUNDS_ASSET)).absoluteFile
        val inputStream =
            activity.assets.open(Constants.getResourceString(R.string.BOUNDS_ASSET))
        val outputStream = FileOutputStream(path.toString())
        val buffer = ByteArray(1024 * 1024)
        var byteCount: Int
        while (inputStream.read(buffer)
                .also { byteCount = it } > 0
        ) outputStream.write(buffer, 0, byteCount)
        outputStream.flush()
        outputStream.close()
        inputStream.close()
        Timber.d("Баундсы из ассетов получили")
        return MbTilesDataBase(path.toString())
    }

    //**********************Response******************
    private fun decryptTile(data: InputStream, tileParameters: TileParameters): InputStream? {
        return try {
            // The whole decrypted tile is buffered in memory, then re-exposed as a fresh input
            // stream.
            ByteArrayOutputStream().use { os ->
                val aesKey = Cryptography.generateKeyFromTile(
                    tileParameters.z.toString() + "," +
                            tileParameters.x.toString() + "," +
                            tileParameters.yr.toString()
                )

                val method = "AES/CBC/PKCS5Padding"
                Cryptography.decryptFile(
                    method, aesKey!!.first,
                    aesKey.second, data, os
                )
                ByteArrayInputStream(os.toByteArray())
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun settingResponseRequest(mimeType: String, data: InputStream): WebResourceResponse {
        // The same permissive CORS headers, allowing any origin, are attached to every successful
        // response here and in the icon and font handlers.
        val headers = HashMap<String, String>()
        headers["Access-Control-Allow-Headers"] = "Content-Type"
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
        val response = WebResourceResponse(mimeType, "utf-8", data)
        response.responseHeaders = headers
        return response
    }

    private fun iconsFileResponse(request: WebResourceRequest): WebResourceResponse {
        val pathIcon = "_icons/" + convertRequestIcon(request).icon + ".png"
        Timber.d(pathIcon)
        // The icon is looked up as "_icons/<name>.png" in InMemoryWebApp, and a null result gives
        // a 404.
        val icon = InMemoryWebApp.getIconsFromZip(pathIcon) ?: return resp404()
        val headers = HashMap<String, String>()
        headers["Access-Control-Allow-Headers"] = "Content-Type"
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
        val response = WebResourceResponse("image/png", "utf-8", icon)
        response.responseHeaders = headers
        return response
    }

    private fun fontsFileResponse(request: WebResourceRequest): WebResourceResponse {
        val font = convertRequestFont(request)
        // pathFont already begins with "_fonts/", so the file read is
        // cacheDir/unzipped/_fonts/_fonts/<font>/<range>.fnt.
        val pathFont = "_fonts/" + font.font + "/" + font.range + ".fnt"
        Timber.d(pathFont)
        val fontsDir = File(activity.cacheDir, "unzipped/_fonts")
        val fontFile = File(fontsDir, pathFont)
        // Font and range come from the request, so a path that resolves outside the fonts
        // directory, or that is not a regular file, gets a 404 before anything is opened.
        if (!isWithinDir(fontsDir, fontFile) || !fontFile.isFile) {
            return resp404()
        }
        // font files are stored gzip-compressed
        val stream = GZIPInputStream(FileInputStream(fontFile), 1024)
        val headers = HashMap<String, String>()
        headers["Access-Control-Allow-Headers"] = "Content-Type"
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
        val response = WebResourceResponse("application/FNT", "utf-8", stream)
        response.responseHeaders = headers
        return response
    }

    private fun resp404(): WebResourceResponse {
        // Empty MIME type and encoding, status 404 with reason "Not Found", no headers and no
        // body.
        return WebResourceResponse("", "", 404, "Not Found", null, null)
    }

    private fun isWithinDir(baseDir: File, file: File): Boolean {
        // Canonical paths resolve ".." parts and symlinks before the comparison.
        val basePath = baseDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        // Appending the separator keeps a sibling such as /base2/x from passing as being inside
        // /base. The base directory itself also counts as inside.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath == basePath || targetPath.startsWith(prefix)
    }


}
