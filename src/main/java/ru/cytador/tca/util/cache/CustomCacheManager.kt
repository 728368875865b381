/*
 * Converts a bounding box into Web Mercator tile ranges for each zoom and counts the tiles. It
 * then fetches each tile with provider.downloadTile on a new background thread. The callback hears
 * the start, the total, per-tile progress, and either completion or the error count, all on that
 * thread. The cancelled flag is checked before every tile; once it is set, the provider is closed
 * and the thread ends.
 */
package ru.cytador.tca.util.cache

import android.content.Context
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.osmdroid.util.BoundingBox
import ru.cytador.tca.util.cache.data.ZoomStats

/**
 * Downloads every tile of an area, zoom by zoom, through the provider, and reports to the
 * callback.
 */
class CustomCacheManager(private val provider: CustomMapTileProviderBasic) {

    /**
     * Called from the download thread, not the main thread, so any UI update must be posted by the
     * implementer.
     */
    interface CacheManagerCallback {
        fun onTaskComplete()
        fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int)
        fun downloadStarted()
        fun setPossibleTilesInArea(total: Int)
        fun onTaskFailed(errors: Int)
    }

    /**
     * Fills stats with each zoom's tile ranges and returns the number of tiles.
     */
    fun possibleTilesInArea(bb: BoundingBox, zoomMin: Int, zoomMax: Int, stats: ArrayList<ZoomStats>): Int {
        var total = 0
        for (zoom in zoomMin..zoomMax) {
            val (xs, ys) = tileRanges(bb, zoom)
            stats.add(ZoomStats(zoom.toString(), xs.first.toString(), xs.last.toString(), ys.first.toString(), ys.last.toString()))
            // Ranges are inclusive: xs 10..12 and ys 4..5 add 3 × 2 = 6 tiles.
            total += (xs.last - xs.first + 1) * (ys.last - ys.first + 1)
        }
        return total
    }

    /**
     * Volatile so the download thread sees a set made on the caller's thread at its next tile
     * check.
     */
    @Volatile
    private var cancelled = false

    /**
     * Stops a running download before its next tile; the callback hears no more.
     */
    fun cancelAllJobs() {
        cancelled = true
    }

    fun downloadAreaAsyncNoUI(context: Context, bb: BoundingBox, zoomMin: Int, zoomMax: Int, callback: CacheManagerCallback) {
        // Each call starts a fresh thread; concurrent calls share the provider and the cancelled
        // flag.
        thread {
            callback.downloadStarted()
            // The stats list is thrown away here; only the count is used.
            callback.setPossibleTilesInArea(possibleTilesInArea(bb, zoomMin, zoomMax, ArrayList()))
            var done = 0
            var errors = 0
            for (zoom in zoomMin..zoomMax) {
                val (xs, ys) = tileRanges(bb, zoom)
                for (x in xs) for (y in ys) {
                    if (cancelled) {
                        // Closes the provider and returns without a final callback, so a cancelled
                        // task reports neither completion nor failure.
                        provider.close()
                        return@thread
                    }
                    try {
                        // A failed tile is counted and the loop moves on to the next one.
                        provider.downloadTile(zoom, x, y)
                    } catch (e: Exception) {
                        errors++
                    }
                    // Progress counts tiles tried so far, failed ones included, so it ends at the
                    // total.
                    callback.updateProgress(++done, zoom, zoomMin, zoomMax)
                }
            }
            provider.close()
            // With any failure only the error count is reported, and onTaskComplete is not called.
            if (errors > 0) callback.onTaskFailed(errors) else callback.onTaskComplete()
        }
    }

    private fun tileRanges(bb: BoundingBox, zoom: Int): Pair<IntRange, IntRange> {
        // minOf and maxOf keep the range ascending whatever order the box's edges arrive in.
        val xs = tileX(minOf(bb.lonWest, bb.lonEast), zoom)..tileX(maxOf(bb.lonWest, bb.lonEast), zoom)
        // Tile rows grow southward, so the northern edge gives the smaller row and starts the
        // range.
        val ys = tileY(maxOf(bb.latNorth, bb.latSouth), zoom)..tileY(minOf(bb.latNorth, bb.latSouth), zoom)
        return Pair(xs, ys)
    }

    /**
     * Example: lon 0 at zoom 2 gives floor(180/360 × 4) = 2; lon 180 gives 4, clamped to 3.
     */
    private fun tileX(lon: Double, zoom: Int): Int =
        floor((lon + 180) / 360 * (1 shl zoom)).toInt().coerceIn(0, (1 shl zoom) - 1)

    /**
     * Example: lat 0 at zoom 1 gives ln(0 + 1) = 0, then floor((1 − 0)/2 × 2) = 1. Clamping keeps
     * latitudes near the poles, which map past the grid, inside 0..2^zoom − 1.
     */
    private fun tileY(lat: Double, zoom: Int): Int {
        val rad = Math.toRadians(lat)
        return floor((1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * (1 shl zoom)).toInt().coerceIn(0, (1 shl zoom) - 1)
    }
}
