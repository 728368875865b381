/*
 * Builds the tile sources offered for caching, each from a URL template that UrlTileSource fills
 * in per tile. All but DVINA_SAT are created once with the object. DVINA_SAT is rebuilt on every
 * read, so it follows whatever server host the map preference holds at that moment.
 */
package ru.cytador.tca.util.cache

import com.google.gson.Gson
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex
import ru.cytador.tca.R
import ru.cytador.tca.data.webview.MapSettings
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.SharedPreferencesHandler

/**
 * The tile sources a map can be cached from. DVINA_SAT is the app's own map server, at the server
 * host of the map config.
 */
object CustomTileSourceFactory {
    val YANDEX_SAT: OnlineTileSourceBase = UrlTileSource("YANDEX_SAT", "https://sat01.maps.yandex.net/tiles?l=sat&x={x}&y={y}&z={z}")
    val GOOGLE_SAT: OnlineTileSourceBase = UrlTileSource("GOOGLE_SAT", "https://mt0.google.com/vt/lyrs=s&x={x}&y={y}&z={z}")
    val OpenTopo: OnlineTileSourceBase = UrlTileSource("OpenTopo", "https://a.tile.opentopomap.org/{z}/{x}/{y}.png")
    val ARGIS_SAT: OnlineTileSourceBase = UrlTileSource("ARGIS_SAT", "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}")
    val USGS_SAT: OnlineTileSourceBase = UrlTileSource("USGS_SAT", "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}")
    val USGS_TOPO: OnlineTileSourceBase = UrlTileSource("USGS_TOPO", "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}")
    val BING_SAT: OnlineTileSourceBase = UrlTileSource("BING_SAT", "https://ecn.t0.tiles.virtualearth.net/tiles/a{q}.jpeg?g=1")
    val DVINA_SAT: OnlineTileSourceBase
        get() {
            val host = Gson().fromJson(SharedPreferencesHandler.mapPreference, MapSettings.MapConfigFlavor::class.java).serverHost
            return UrlTileSource("DVINA_SAT",
                host.trimEnd('/') + Constants.getResourceString(R.string.URL_PATH_MAP_DVINA_TILE) + "{z}/{x}/{y}")
        }

    /**
     * A source whose tile address fills {z}, {x}, {y} (or the quadkey {q}) into a template.
     */
    private class UrlTileSource(name: String, private val template: String) :
        OnlineTileSourceBase(name, 0, 19, 256, "", arrayOf(template)) {

        /**
         * Unpacks zoom, x and y from the packed osmdroid index. Every template gets all four
         * replacements, and a placeholder it lacks is left untouched.
         */
        override fun getTileURLString(pMapTileIndex: Long): String {
            val z = MapTileIndex.getZoom(pMapTileIndex)
            val x = MapTileIndex.getX(pMapTileIndex)
            val y = MapTileIndex.getY(pMapTileIndex)
            // Builds the quadkey one digit per zoom level, from the highest bit down, as x bit
            // plus twice y bit. For z=2, x=1, y=2 the digits are 0+2·1=2, then 1+2·0=1, giving
            // "21". At z=0 the quadkey is empty.
            val quadKey = (z downTo 1).joinToString("") { i -> (((x shr (i - 1)) and 1) + 2 * ((y shr (i - 1)) and 1)).toString() }
            return template.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y").replace("{q}", quadKey)
        }
    }
}
