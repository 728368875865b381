/*
 * Downloads the map tiles of a rectangular area into local storage as a WorkManager coroutine job
 * that runs in the foreground with a progress notification. doWork calls downloadMap, which reads
 * a MapFileInfo from the input data as JSON and promotes the worker to the foreground. It then
 * builds a metadata list, prepares the target path and tile provider, counts the tiles per zoom
 * level and starts an asynchronous download with this worker as the callback. The worker polls the
 * downloading flag every second; onTaskComplete or onTaskFailed writes the metadata file and
 * clears the flag, and failed decides the Result.
 */
package ru.cytador.tca.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.delay

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.BoundingBox

import ru.cytador.tca.R
import ru.cytador.tca.openapi.MapFileInfo
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.cache.CustomCacheManager
import ru.cytador.tca.util.cache.CustomMapTileProviderBasic
import ru.cytador.tca.util.cache.CustomTileSourceFactory
import ru.cytador.tca.util.cache.MetaDataFileBase
import ru.cytador.tca.util.cache.data.MetaDataCache
import ru.cytador.tca.util.cache.data.StatsData
import ru.cytador.tca.util.cache.data.ZoomStats

import timber.log.Timber

/**
 * Serves as both the worker and the download listener; its flags are the only link between the
 * callback methods and the polling loop in downloadMap.
 */
class CacheWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters), CustomCacheManager.CacheManagerCallback {

    companion object {
        /**
         * The value stored under this key is a MapFileInfo serialized as JSON, parsed with Gson.
         */
        const val KEY_MAP_FILE_INFO = "mapFileInfo"
    }

    /**
     * Total tile count over all zoom levels from possibleTilesInArea, used as the maximum of the
     * notification progress bar.
     */
    private var sizeTiles: Int = 0
    /**
     * Starts true; cleared by either completion callback or by an exception, which ends the wait
     * loop.
     */
    private var downloading: Boolean = true
    /**
     * Set only by onTaskFailed and read after the wait to return failure instead of success.
     */
    private var failed: Boolean = false
    /**
     * Created in createForegroundInfo and reused by updateProgress, so createForegroundInfo must
     * run before any progress callback.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var mapFileInfo: MapFileInfo
    /**
     * Combines the map load preference with the upload field; both metadata writers open this same
     * path.
     */
    private lateinit var pathData: String

    private lateinit var tileProvider: CustomMapTileProviderBasic
    private lateinit var cacheManager: CustomCacheManager


    private val mTag = "CacheWorker"
    /**
     * The same id is used for the foreground notification, for progress updates and for the cancel
     * in doWork.
     */
    private val NOTIFICATION_ID = 404

    /**
     * Collects key/value pairs: the fixed entries, then "stats" after counting, then "size" when a
     * callback writes the file.
     */
    private val metaDataList = ArrayList<MetaDataCache>()

    /**
     * The Android Framework uses the NotificationManager to show notifications to the user.
     * The system handles all the existing notification channels.
     */
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override suspend fun doWork(): Result {
        val result = downloadMap()
        // Runs on both success and failure, so the progress notification does not remain
        // afterwards.
        notificationManager.cancel(NOTIFICATION_ID)
        return result
    }

    private suspend fun downloadMap(): Result {
        //step 1. Prepare to set Foreground information
        try {
            // Any exception here, from parsing or from setForeground, returns failure before any
            // file is touched.
            mapFileInfo =
                Gson().fromJson(inputData.getString(KEY_MAP_FILE_INFO), MapFileInfo::class.java)
            // Passing -2 makes the bar indeterminate and the notification not ongoing, because
            // createForegroundInfo tests for a negative value.
            setForeground(createForegroundInfo(-2))
        } catch (throwable: Exception) {
           downloading = false
            Timber.d("EROOROROROROROR")
            Timber.d(throwable.printStackTrace().toString())

            return Result.failure()
        }

        //step 2. Perform background work
        try {


            // запись метаданных
            metaDataList.add(MetaDataCache("name", mapFileInfo.name))
            metaDataList.add(MetaDataCache("format", "DRT"))
            metaDataList.add(MetaDataCache("attribution", "https://maps.example"))
            metaDataList.add(MetaDataCache("description", "Custom map"))
            metaDataList.add(MetaDataCache("version", "1.1"))
            metaDataList.add(MetaDataCache("map", "raster"))
            metaDataList.add(MetaDataCache("dir", "custom"))
            // Index order 0 to 3 matches left, top, right, bottom below; for example, bounds 30,
            // 60, 31, 59 give "30,60, 31, 59".
            metaDataList.add(MetaDataCache("bounds", mapFileInfo.bounds[0]
                .toString() + "," + mapFileInfo.bounds[1]
                .toString() + ", " + mapFileInfo.bounds[2] + ", " + mapFileInfo.bounds[3]))
            metaDataList.add(MetaDataCache("id", mapFileInfo.id))




            pathData = SharedPreferencesHandler.getSharedMapLoadPreference() + mapFileInfo.upload
            val file = File(pathData)
            // Removes whatever is already at the path before it is recreated, so a new download
            // starts fresh.
            if (file.exists()){
                file.delete()
            }
            FileUtils.createDirectoryToPath(pathData, SharedPreferencesHandler.getSharedMapLoadPreference())
            val tileSource: ITileSource? = getBase(mapFileInfo.sourceUrl!!)!!
            if (tileSource == null) {
                return Result.failure()
            }
            // The provider writes tiles under pathData, and the cache manager drives it.
            tileProvider = CustomMapTileProviderBasic(applicationContext, tileSource, pathData)
            cacheManager = CustomCacheManager(tileProvider)


            // Each bound passes through Float, so it is rounded to single precision before it
            // reaches the bounding box.
            val left: Double = mapFileInfo.bounds[0].toFloat().toDouble()
            val top: Double = mapFileInfo.bounds[1].toFloat().toDouble()
            val right: Double = mapFileInfo.bounds[2].toFloat().toDouble()
            val bottom: Double = mapFileInfo.bounds[3].toFloat().toDouble()
            val zoomMin: Int = mapFileInfo.minzoom
            val zoomMax: Int = mapFileInfo.maxzoom

            val bb = BoundingBox(left, right, top, bottom)
            val dataStats = ArrayList<ZoomStats>()
            // Fills dataStats with per-zoom entries as a side effect and returns their total.
            sizeTiles = cacheManager.possibleTilesInArea(bb, zoomMin, zoomMax, dataStats)
            Timber.d(sizeTiles.toString())
            val statsData = StatsData(mapFileInfo.minzoom.toString(), mapFileInfo.maxzoom.toString(), dataStats)
            Timber.d(Gson().toJson(statsData))
            // Stores the zoom range as strings together with the per-zoom list, serialized to one
            // JSON string.
            val metaStats: MetaDataCache = MetaDataCache("stats", Gson().toJson(statsData))
            metaDataList.add(metaStats)
            // Returns without waiting; progress and completion arrive later through this worker's
            // callback methods.
            cacheManager.downloadAreaAsyncNoUI(applicationContext, bb, zoomMin, zoomMax, this)
        } catch (throwable: Exception) {
           downloading = false
            Timber.d("EROOROROROROROR")
            Timber.d(throwable.printStackTrace().toString())

            return Result.failure()
        }

        //step 3. Prepare and return result
        try {
            // Waits for a callback to clear the flag. Cancelling the worker during delay throws a
            // CancellationException, which is caught below, stops the download and returns failure.
            while (downloading){
                // With a one-second poll, the worker ends up to a second after a callback clears
                // the flag.
                delay(1000)
            }
            return if (failed) Result.failure() else Result.success()
        } catch (throwable: Exception) {
            // Reached when the delay throws, for example after cancellation from the notification
            // action, so the tile jobs are stopped too.
            cacheManager.cancelAllJobs()
            downloading = false
            Timber.d("EROOROROROROROR")
            Timber.d(throwable.printStackTrace().toString())

            return Result.failure()
        }
    }

    override fun onTaskComplete() {
        Timber.d("onTaskComplete")
        val metaFile: MetaDataFileBase = MetaDataFileBase(pathData)
        // The size entry is the length that File reports for pathData when the download completes.
        metaDataList.add(MetaDataCache("size",
            File(pathData).length().toString()))
        metaFile.setMetaData(metaDataList)
        // Cleared last, so the polling loop cannot return before the metadata is written.
        downloading = false
    }

    override fun updateProgress(
        progress: Int,
        currentZoomLevel: Int,
        zoomMin: Int,
        zoomMax: Int
    ) {
        Timber.d("updateProgress : $progress")
        // Progress is counted against sizeTiles, so the bar becomes determinate once tiles start
        // arriving.
        notificationBuilder.setProgress(sizeTiles, progress, false)
        with(NotificationManagerCompat.from(applicationContext)) {
            // notificationId is a unique int for each notification that you must define
            notify(NOTIFICATION_ID, notificationBuilder.build())
        }


    }

    override fun downloadStarted() {
        Timber.d("downloadStarted")
    }

    /**
     * The total passed in is ignored, because sizeTiles is already set from possibleTilesInArea.
     */
    override fun setPossibleTilesInArea(total: Int) {
        Timber.d("setPossibleTilesInArea")

    }

    override fun onTaskFailed(errors: Int) {
        Timber.d("onTaskFailed $errors")
        val metaFile: MetaDataFileBase = MetaDataFileBase(pathData)
        // Metadata is written only if the path exists, but failed and downloading are set in
        // either case.
        if (File(pathData).exists()){
            metaDataList.add(MetaDataCache("size",
                File(pathData).length().toString()))
            metaFile.setMetaData(metaDataList)
        }
        failed = true
        downloading = false
    }

    /**
     * Builds and returns the ForegroundInfo
     */
    private fun createForegroundInfo(progress: Int): ForegroundInfo {
        // This PendingIntent can be used to cancel the worker
        val title : String
        val tickerText : String
        // Applies only to the first notification; updateProgress later replaces this maximum with
        // sizeTiles.
        val progressMax  = 100
        val id = applicationContext.getString(R.string.cache_notification_channel_id)
        // This action cancels the work by its id, which shows up as an exception in the wait loop.
        val intent = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(getId())
        title =  applicationContext.getString(R.string.downloader_notification_title)
        tickerText =  title
        val cancel =  applicationContext.getString(R.string.downloader_cancel_download)

        createChannel()
        Timber.d("create")
        notificationBuilder = NotificationCompat.Builder(applicationContext, id)
            .setContentTitle(title)
            .setTicker(tickerText)
            .setContentText(mapFileInfo.name)
            .setSmallIcon(R.drawable.ic_baseline_insert_drive_file_24)
            .setProgress(progressMax, progress, progress < 0)
            .setOngoing(progress >= 0)
            .addAction(android.R.drawable.ic_delete, cancel, intent)

        val notification: Notification = notificationBuilder.build()
        // From Android Q the foreground service type is declared as data sync; older versions use
        // the two-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }


    /**
     * Runs on each createForegroundInfo call; creating a channel whose id already exists does not
     * add a second one.
     */
    private fun createChannel() {
        // Create a Notification channel
        val id = applicationContext.getString(R.string.cache_notification_channel_id)
        val name =  "downloader"
        val notificationChannel =
            NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Maps the sourceUrl name to a predefined tile source; any other string gives null.
     */
    private fun getBase(base: String): OnlineTileSourceBase? {
        return when (base) {
            "YANDEX_SAT" -> CustomTileSourceFactory.YANDEX_SAT
            "GOOGLE_SAT" -> CustomTileSourceFactory.GOOGLE_SAT
            "OpenTopo" -> CustomTileSourceFactory.OpenTopo
            "DVINA_SAT" -> CustomTileSourceFactory.DVINA_SAT
            "ARGIS_SAT" -> CustomTileSourceFactory.ARGIS_SAT
            "USGS_SAT" -> CustomTileSourceFactory.USGS_SAT
            "USGS_TOPO" -> CustomTileSourceFactory.USGS_TOPO
            "BING_SAT" -> CustomTileSourceFactory.BING_SAT
            else -> null
        }
    }
}
