/*
 * Downloads one data package described by JSON in the worker's input, shows its progress as a
 * foreground notification, and moves the finished file under a root folder. doWork calls
 * downloadPackage, which parses the link, queues a request with the download library, polls until
 * the library stops downloading, then polls the moved flag until DownloadListener's onSuccess or
 * onFailure clears it. onSuccess moves the file with Files.move or, before Android R on an SD
 * card, copies it through SAF DocumentFile calls; an IOException sets failed. A worker's
 * notification id is its index in the shared notificationIds list plus 8572, and both shared lists
 * are reset once every added id has also been marked for removal.
 */
package ru.cytador.tca.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.coolerfall.download.DownloadCallback
import com.coolerfall.download.DownloadManager
import com.coolerfall.download.DownloadRequest
import com.coolerfall.download.OkHttpDownloader
import com.coolerfall.download.Priority
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.cytador.tca.R
import ru.cytador.tca.TcaApp
import ru.cytador.tca.database.entity.LoadMapEntity
import ru.cytador.tca.openapi.DataPackageLink
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.VersionApiUtil
import ru.cytador.tca.util.getMimeType
import timber.log.Timber

class DownloadWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    companion object {
        const val KEY_ROOT = "rootFilePath"
        const val KEY_DATAPACKAGELINK = "dataPackageLink"

        /**
         * Shared by all workers in the process, so synchronized lists let concurrent workers add
         * to them. A worker's index here plus 8572 is its notification id: the third registered
         * worker gets 8574.
         */
        var notificationIds: MutableList<UUID> = Collections.synchronizedList(ArrayList())
        /**
         * Ids of workers whose doWork has finished. doWork compares its size with notificationIds
         * to decide when both lists can be cleared.
         */
        var notificationIdsToRemove: MutableList<UUID> = Collections.synchronizedList(ArrayList())
    }

    private val mTag = "DownloadWorker"

    /**
     * Set in downloadPackage before the download starts; onSuccess reads it.
     */
    private lateinit var dataPackageLink: DataPackageLink

    /**
     * 1 MiB chunk size for the stream copy in moveFileSAF.
     */
    private val DEFAULT_BUFFER_MOVE_SIZE = 1048576

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val client = OkHttpClient.Builder()
        .build()

    /**
     * Each worker instance builds its own DownloadManager, with an OkHttp-backed downloader and a
     * pool of five threads. The library's log lines go to Timber.
     */
    private var downloadManager: DownloadManager = DownloadManager.Builder().context(context)
        .downloader(OkHttpDownloader.create(client))
        .threadPoolSize(5)
        .logger {
            Timber.d(it)
        }
        .build()

    /**
     * moved stays true until onSuccess has run the move or onFailure fires. downloadPackage's
     * second polling loop waits on it. failed is set by onFailure or by an IOException during the
     * move, and decides the final Result.
     */
    private var moved = true
    private var failed = false

    /**
     * Cleanup runs whatever downloadPackage returned. The id cancelled here is computed the same
     * way as in createForegroundInfo, so the notification it cancels is this worker's own.
     */
    override suspend fun doWork(): Result {
        val result = downloadPackage()
        notificationIdsToRemove.add(id)
        notificationManager.cancel(notificationIds.indexOf(id) + 8572)
        // Once every registered worker has finished, both lists are emptied so indexes start from
        // zero again. With two workers, the sizes become 2 and 2 after both finish, and the next
        // worker's notification id is 8572 again.
        if (notificationIdsToRemove.size == notificationIds.size){
            notificationIds.clear()
            notificationIdsToRemove.clear()
        }
        return result
    }

    suspend fun downloadPackage(): Result {

        // Registration happens before any early return, so doWork's later add to
        // notificationIdsToRemove keeps the two list sizes in step.
        notificationIds.add(id)

        // Without the link JSON the work fails at once, and doWork still runs its cleanup.
        val linkString = inputData.getString(KEY_DATAPACKAGELINK) ?: return Result.failure()

        // The field is assigned here before the download is queued, because
        // DownloadListener.onSuccess reads it.
        dataPackageLink = Gson().fromJson(linkString, DataPackageLink::class.java)

        val data = Data.Builder()
            .putString("id", dataPackageLink.id)
            .putString("name", dataPackageLink.name)
            .putLong("size", dataPackageLink.size)
            .build()

        // The first progress report gives observers the package id, name and size before any bytes
        // arrive.
        setProgress(data)

        val successFilepath = SuccessFilepath("")
        // The library returns an int id, which is used below both for polling and for
        // cancellation.
        val downloadId = download(dataPackageLink, successFilepath)

        var isStop = false
        // Polls every 100 ms. When the worker is cancelled, delay throws, the download is
        // cancelled and isStop is set, so the loop ends once the library stops reporting the
        // download as active.
        while (downloadManager.isDownloading(downloadId)) {
            try {
                delay(100)
            } catch (ex: CancellationException) {
                isStop = true
                downloadManager.cancel(downloadId)
            }
        }

        // a cancelled coroutine cannot wait any more, and doWork's clean-up still has to run
        if (!isStop) delay(500)

        // A stopped download ends as success, not as failure.
        if (isStop) {
            return Result.success()
        }

        // Moves the worker to the foreground with a notification that shows zero progress and
        // carries the cancel action.
        setForeground(
            createForegroundInfo(
                dataPackageLink,
                0,
                dataPackageLink.size
            )
        )

        // ждём, пока скачанный файл будет перенесён в onSuccess (или пока загрузка не сорвётся)
        while (moved) {
            // Runs until a callback clears moved. Cancellation clears it here too, so the loop
            // cannot spin forever.
            try {
                delay(100)
            } catch (ex: CancellationException) {
                downloadManager.cancel(downloadId)
                moved = false
            }
        }

        // failed is true after onFailure or after a move that threw an IOException.
        return if (failed) Result.failure() else Result.success()
    }

    /**
     * WorkManager may ask for this before the work runs, so the link is parsed again from the
     * input rather than read from the lateinit field.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val linkString = inputData.getString(KEY_DATAPACKAGELINK)

        val dataPackageLink = Gson().fromJson(linkString, DataPackageLink::class.java)

        return createForegroundInfo(dataPackageLink, 0, dataPackageLink.size)
    }

    /**
     * указывает системе, что мы работаем на переднем плане и помещаем в notification bar
     */
    private fun createForegroundInfo(
        dataPackageLink: DataPackageLink,
        downloaded: Long,
        totalSize: Long
    ): ForegroundInfo {
        val channelId =
            applicationContext.getString(R.string.downloader_notification_channel_id)
        val notificationTitle =
            applicationContext.getString(R.string.downloader_notification_title)
        val cancel =
            applicationContext.getString(R.string.downloader_cancel_download)

        val intent = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(id)

        createChannel()

        // Percentage of the total: 250 of 1000 bytes gives 25. A negative downloaded value makes
        // the bar indeterminate and the notification not ongoing.
        val progress = (downloaded.toFloat() / totalSize.toFloat() * 100).toLong()

        val notification =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(notificationTitle)
                .setTicker(notificationTitle)
                .setContentText(dataPackageLink.name) // filename file
                .setSmallIcon(R.drawable.ic_baseline_insert_drive_file_24)
                .setOngoing(downloaded >= 0)
                .setProgress(100, progress.toInt(), downloaded < 0)
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .build()

        // From Android Q, the foreground service type is declared as data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(
                notificationIds.indexOf(id)+8572,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        else
            ForegroundInfo(
                notificationIds.indexOf(id)+8572,
                notification
            )
    }

    /**
     * Called for every notification. Creating a channel again with the same id does not add a
     * second channel, and low importance keeps it silent.
     */
    private fun createChannel() {

        val id =
            applicationContext.getString(R.string.downloader_notification_channel_id)
        val name = "downloader"

        val importance = NotificationManager.IMPORTANCE_LOW

        val channel = NotificationChannel(id, name, importance)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Up to 25 retries, 5 seconds apart. Progress callbacks come once a second, and the library is
     * given the standard Downloads directory name as the relative directory.
     */
    private fun download(link: DataPackageLink, fp: SuccessFilepath): Int {
        val request = DownloadRequest.Builder()
            .url(link.download)
            .downloadCallback(DownloadListener(fp))
            .retryTime(25)
            .retryInterval(5, TimeUnit.SECONDS)
            .progressInterval(1, TimeUnit.SECONDS)
            .relativeDirectory(Environment.DIRECTORY_DOWNLOADS)
            .priority(Priority.NORMAL)
            .build()

        return downloadManager.add(request)
    }

    /**
     * Builds a File from the "sourcePath" input string.
     */
    private fun getDownloadPath(): File {
        val downloadPath = inputData.getString("sourcePath")
        return File(downloadPath)
    }

    /**
     * Resolves the "linkUpload" input string against the given root.
     */
    private fun getPath(root: File): File {
        val downloadLoadPath = inputData.getString("linkUpload")
        return File(root, downloadLoadPath)
    }

    /**
     * перенос скачанных файлов в папку назначения
     */
    private fun moveFromDownloads(
        downloadedPath: String,
        link: DataPackageLink,
        rootPath: String
    ) {
        // The destination is always rootPath joined with link.upload, whichever move branch runs
        // below.
        Timber.d("начинаем перенос $downloadedPath, ${File(rootPath, link.upload).absolutePath}")
        try {
            val sourceFile = File(downloadedPath)
            val destinationFilePath = File(rootPath, link.upload)
            // Rejects an upload path that escapes rootPath, such as "../x". The IOException then
            // lands in the catch below and sets failed.
            if (!isInsideRoot(rootPath, destinationFilePath)) {
                throw IOException("Путь назначения вне корневой папки: ${link.upload}")
            }
            // Missing parent folders are created with plain File calls before either move branch
            // runs.
            destinationFilePath.parent.also {
                if (it != null) {
                    File(it).mkdirs()
                }
            }

            // до Android R на SD-карту переносим через SAF
            if (VersionApiUtil.lessApiR()) {
                // Before Android R, a destination on emulated storage is moved directly. A
                // destination on the SD card, when more than one storage directory exists, goes
                // through SAF. A destination matching neither case is not moved, and failed stays
                // unset.
                if (destinationFilePath.absolutePath.contains(FileUtils.getStorageDirectoryEmulated(applicationContext))) {
                    Timber.d(
                        mTag,
                        "передаём как обычно ${Paths.get(sourceFile.toURI())}  -  ${
                            Paths.get(
                                destinationFilePath.toURI()
                            )
                        }"
                    )
                    Files.move(
                        Paths.get(sourceFile.toURI()),
                        Paths.get(destinationFilePath.toURI()),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } else if (FileUtils.getSizeStorageDirectories(applicationContext) > 1 &&
                    destinationFilePath.absolutePath.contains(
                        FileUtils.getStorageDirectorySD(
                            applicationContext
                        )
                    )
                ) {
                    // The SAF route creates the folders, copies the bytes and then deletes the
                    // downloaded source, because a copy leaves the original in place.
                    Timber.d("Передаём по SAF")
                    createFolderSAF(link.upload)
                    moveFileSAF(sourceFile, destinationFilePath)
                    deleteRecursive(sourceFile)
                }
            } else {
                Timber.d(
                    mTag,
                    "передаём как обычно ${Paths.get(sourceFile.toURI())}  -  ${
                        Paths.get(
                            destinationFilePath.toURI()
                        )
                    }"
                )
                // REPLACE_EXISTING overwrites a file already at the destination instead of
                // throwing.
                Files.move(
                    Paths.get(sourceFile.toURI()),
                    Paths.get(destinationFilePath.toURI()),
                    StandardCopyOption.REPLACE_EXISTING
                )
                Timber.d("Успеж как обычно")
            }

        } catch (e: IOException) {
            e.printStackTrace()
            Timber.d("Что ошибка или чо ${e.printStackTrace()}")
            // the file is not where it was asked for: the work fails
            failed = true
        }

    }

    @Throws(IOException::class)
    private fun isInsideRoot(rootPath: String, target: File): Boolean {
        // Canonical paths resolve ".." and symbolic links before the prefix check. With root
        // /sd/maps, an upload of "" resolves to the root itself and is rejected by dest != base.
        val base = File(rootPath).canonicalFile.toPath()
        val dest = target.canonicalFile.toPath()
        return dest.startsWith(base) && dest != base
    }

    @Throws(IOException::class)
    private fun moveFileSAF(sourcePath: File, targetPath: File) {
        // The output is opened first, so if that throws, the input stream is never created. Both
        // streams are closed by the nested use blocks.
        val outputStream = getFileOutputStreamSync(sourcePath.absolutePath, targetPath.absolutePath)
        val inputStream = FileInputStream(sourcePath)
        outputStream.use { inputStream.use {
            val buffer = ByteArray(DEFAULT_BUFFER_MOVE_SIZE)
            var bytesRead = inputStream.read(buffer)
            // read returns -1 at end of file, which ends the loop. Each chunk writes only the
            // bytesRead bytes that were filled.
            while (bytesRead >= 0) {
                outputStream.write(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }
        } }
    }

    /**
     * открывает поток записи в файл назначения (на SD-карте до Android R - через SAF)
     */
    @Throws(FileNotFoundException::class)
    private fun getFileOutputStreamSync(
        originPath: String,
        destPath: String
    ): OutputStream {
        // The SAF branch applies only before Android R and only to paths under the stored SD load
        // path.
        return if (VersionApiUtil.lessApiR() &&
            destPath.contains(SharedPreferencesHandler.sharedSdLoadPath)
        ) {
            if (File(destPath).exists()) {
                deleteFileSAF(destPath)
            }
            val accessUri =
                DocumentFile.fromTreeUri(applicationContext, Uri.parse(SharedPreferencesHandler.sharedSdLoadURI))
            // With sdLoadPath "/storage/X" and destPath "/storage/X/kpo/a/map.zip", the segments
            // are kpo, a and map.zip. The walk below follows kpo and then a, and the last segment
            // names the new document.
            val folderList =
                destPath.replace(SharedPreferencesHandler.sharedSdLoadPath + "/", "")
                    .split("/").filter { param -> param.isNotEmpty() }
            var file = accessUri
            folderList.dropLast(1).forEach {
                file = file?.findFile(it)
            }
            // The first argument is the MIME type of the source's extension, so "/d/map.zip"
            // gives "application/zip". The last path segment becomes the display name.
            val targetFile = file!!.createFile(
                originPath.getMimeType().ifEmpty { "application/octet-stream" }, folderList.last()
            )
            // Mode "wt" opens the document for writing with truncation. The !! throws when the
            // resolver returns no stream.
            targetFile!!.uri.let { uri ->
                applicationContext.contentResolver.openOutputStream(uri, "wt")!!
            }
        } else {
            FileOutputStream(File(destPath))
        }
    }

    /**
     * Walks every segment, including the file name, from the stored tree URI. A segment that
     * cannot be found leaves file null and makes the !! throw.
     */
    private fun deleteFileSAF(path: String) {
        val folderList =
            path.replace(SharedPreferencesHandler.sharedSdLoadPath + "/", "")
                .split("/").filter { param -> param.isNotEmpty() }
        var file =
            DocumentFile.fromTreeUri(applicationContext, Uri.parse(SharedPreferencesHandler.sharedSdLoadURI))
        folderList.forEach {
            file = file?.findFile(it)
        }
        file!!.delete()
    }

    /**
     * Depth-first: children are deleted before their directory, since a non-empty directory cannot
     * be deleted.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.listFiles()!!) deleteRecursive(
            child
        )

        fileOrDirectory.delete()
    }

    /**
     * создаёт недостающие папки пути назначения на SD-карте через SAF
     */
    private fun createFolderSAF(upload: String) {
        val path = "/kpo" + upload
        Timber.d("PATHER $path")
        var checkedPath = ""
        val sdLoadUri =
            SharedPreferencesHandler.sharedSdLoadURI
        val accessUri = DocumentFile.fromTreeUri(applicationContext, Uri.parse(sdLoadUri))
        // With upload "/a/map.zip" the path is "/kpo/a/map.zip", so the folders kpo and a are
        // handled and map.zip is skipped by dropLast.
        val folderList =
            path.split("/").filter { param -> param.isNotEmpty() }
        var file = accessUri
        folderList.dropLast(1).forEach {
            val folderPath =
                SharedPreferencesHandler.sharedSdLoadPath + checkedPath + "/" + it
            // Existence is checked through the plain file path under sharedSdLoadPath, while
            // creation goes through SAF. After creating a folder, findFile steps into it for the
            // next segment.
            if (File(folderPath).exists()) {
                file = file?.findFile(it)
                checkedPath += "/$it"
            } else {
                file!!.createDirectory(it)
                file = file?.findFile(it)
                checkedPath += "/$it"
            }
        }
    }

    /**
     * Stores the link on the IO dispatcher as JSON, together with its id and the current Date's
     * string form.
     */
    private suspend fun saveLinkDataPackageToDataBase(link: DataPackageLink) {
        withContext(Dispatchers.IO) {
            (applicationContext as TcaApp).repository.addMap(
                LoadMapEntity(
                    null,
                    link.id,
                    Gson().toJson(link),
                    Date().toString()
                )
            )
        }
    }

    /**
     * A mutable holder handed to DownloadListener.
     */
    private data class SuccessFilepath(
        var filepath: String
    )

    /**
     * An inner class, so its callbacks can set the worker's moved and failed flags and publish
     * progress.
     */
    private inner class DownloadListener(
        var fp: SuccessFilepath
    ) : DownloadCallback {

        /**
         * Besides publishing the status code, this sets failed and clears moved, so
         * downloadPackage's second loop ends with Result.failure().
         */
        override fun onFailure(downloadId: Int, statusCode: Int, errMsg: String?) {

            val cb = Data.Builder()
                .putString("cb", "Failure")
                .putInt("statusCode", statusCode)
                .putString("errMsg", errMsg)
                .build()

            setProgressAsync(cb)

            Timber.d("onFailure $downloadId   $statusCode   $errMsg ")
            failed = true
            moved = false

            super.onFailure(downloadId, statusCode, errMsg)
        }

        /**
         * The link is parsed again on every tick. Any exception while reporting is only printed,
         * so the download callback itself is not interrupted.
         */
        override fun onProgress(downloadId: Int, bytesWritten: Long, totalBytes: Long) {


            try {
                Timber.d("onProgress $downloadId   $bytesWritten   $totalBytes ")
                setProgressAsync(
                    Data.Builder()
                        .putString("cb", "Progress")
                        .putLong("bytesWritten", bytesWritten)
                        .putLong("totalBytes", totalBytes)
                        .build()
                )
                val linkString = inputData.getString(KEY_DATAPACKAGELINK)
                val dataPackageLink = Gson().fromJson(linkString, DataPackageLink::class.java)
                setForegroundAsync(
                    createForegroundInfo(
                        dataPackageLink,
                        bytesWritten,
                        totalBytes
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            super.onProgress(downloadId, bytesWritten, totalBytes)

        }


        /**
         * Publishes only a "Retry" marker, with no count or delay.
         */
        override fun onRetry(downloadId: Int) {

            setProgressAsync(
                Data.Builder()
                    .putString("cb", "Retry")
                    .build()
            )

            Timber.d("onRetry $downloadId ")


            super.onRetry(downloadId)
        }

        override fun onStart(downloadId: Int, totalBytes: Long) {

            Timber.d("onStart $downloadId - $totalBytes")
            super.onStart(downloadId, totalBytes)
        }

        /**
         * The move runs before moved is cleared, so downloadPackage cannot return while the file
         * is still being moved. KEY_ROOT must be in the input, or the !! throws.
         */
        override fun onSuccess(downloadId: Int, filepath: String) {
            moveFromDownloads(
                filepath,
                dataPackageLink,
                inputData.getString(KEY_ROOT)!!
            )
            moved = false
            setProgressAsync(
                Data.Builder()
                    .putString("cb", "Success")
                    .putString("filepath", filepath)
                    .build()
            )

            Timber.d("onSuccess $downloadId - $filepath")
            super.onSuccess(downloadId, filepath)
        }
    }
}
