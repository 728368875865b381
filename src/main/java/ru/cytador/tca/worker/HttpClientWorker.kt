/*
 * A WorkManager job that uploads one local file to a URL as a multipart PUT with the Ktor client
 * and shows the upload's progress in a foreground notification. doWork runs upload, which
 * publishes the input as progress, creates the channel and runs putFile. putFile sets the uploaded
 * and operation flags, and upload reads uploaded to return success or failure. A companion list of
 * work ids is shared by every instance in the process, and each worker's notification id is the
 * base plus its position in that list. Both lists are emptied once every listed worker has
 * finished.
 */
package ru.cytador.tca.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.contentType
import io.ktor.http.defaultForFile
import io.ktor.http.isSuccess
import io.ktor.utils.io.streams.asInput
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.delay
import ru.cytador.tca.R
import timber.log.Timber

class HttpClientWorker(
    private val context: Context,
    parameters: WorkerParameters,
) :
    CoroutineWorker(context, parameters) {
    private val client = HttpClient()
    private val notificationIdBase = 44041
    private var operation = true
    private val mTag = "HttpClientWorker"
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        /**
         * Synchronized because several workers can add and read ids at once; the order of ids here
         * fixes each worker's notification number.
         */
        var notificationIds: MutableList<UUID> = Collections.synchronizedList(arrayListOf())
        var notificationIdsToRemove: MutableList<UUID> = Collections.synchronizedList(arrayListOf())
        const val KEY_ORIGIN = "origin"
        const val KEY_DESTINATION = "destination"
        const val SIZE_FILE = "size"
    }

    override suspend fun doWork(): Result {
        val result = upload()
        notificationIdsToRemove.add(id)
        // The id is the base plus this worker's index, so the second worker added gets 44042; an
        // id missing from the list gives index -1, so 44040.
        notificationManager.cancel(notificationIdBase + notificationIds.indexOf(id))
        // When as many workers have finished as have started, both lists are reset, so the next
        // batch's indexes start again at 0.
        if (notificationIdsToRemove.size == notificationIds.size) {
            notificationIds.clear()
            notificationIdsToRemove.clear()
        }
        return result
    }

    private var uploaded = false

    suspend fun upload(): Result {
        notificationIds.add(id)
        val origin = inputData.getString(KEY_ORIGIN)
        val destination = inputData.getString(KEY_DESTINATION)
        // A missing size reads as 0, which then becomes the progress bar's maximum in
        // getForegroundInfo.
        val size = inputData.getInt(SIZE_FILE, 0)
        createChannel()
        val generalProgress = Data.Builder()
            .putString(KEY_ORIGIN, origin)
            .putString(KEY_DESTINATION, destination)
            .putInt(SIZE_FILE, size)
            .build()
        // Publishing origin, destination and size before any bytes move lets observers tell which
        // upload a later progress update belongs to.
        setProgress(generalProgress)
        delay(500)

        var canceled = false
        // A null origin or destination becomes the text "null" here; the failing request is then
        // caught in putFile and the work ends as failure.
        putFile(origin.toString(), destination.toString())
        // Wait for the upload to finish; on cancellation stop it and close the client
        while (operation) {
            try {
                delay(200)
            }catch (ex: java.util.concurrent.CancellationException) {
                canceled = true
                break
            }
        }
        // Cancellation arrives as an exception from delay. Clearing the flag and closing the
        // client stops the upload; the client is closed when the upload ends either way.
        if (canceled) {
            operation = false
        }
        client.close()
        return if (uploaded) Result.success() else Result.failure()
    }

    private suspend fun putFile(
        origin: String,
        destination: String,
    ) {
        try {
            val fileToUpload = File(origin)
            // The type guessed from the file extension is only logged; the request itself sends
            // octet-stream.
            val mime = ContentType.defaultForFile(fileToUpload)
            Timber.d(mime.contentType.toString())
            val response: HttpResponse = client.put(destination) {
                setBody(MultiPartFormDataContent(formData {
                    // The declared size is the file length, and the lambda opens a new stream on
                    // the file each time the body is read.
                    appendInput("file", Headers.build {}, fileToUpload.length()) {
                        FileInputStream(fileToUpload).asInput()
                    }
                }))
                contentType(ContentType.Application.OctetStream)
                // Both counts go through toInt, which truncates values above Int.MAX_VALUE; each
                // callback both updates progress data and refreshes the notification.
                onUpload { bytesSentTotal, contentLength ->
                    setProgressAsync(
                        Data.Builder()
                            .putString("cb", "Progress")
                            .putInt("bytesWritten", bytesSentTotal.toInt())
                            .putInt("totalBytes", contentLength.toInt())
                            .build()
                    )
                    setForegroundAsync(createForegroundInfo(origin, bytesSentTotal.toInt(), contentLength.toInt()))
                }
            }
            // Only a 2xx status sets uploaded, so any other status or any exception makes upload
            // return failure.
            if (response.status.isSuccess()) {
                Timber.d("Success")
                uploaded = true
                operation = false
            } else {
                operation = false
                Timber.d("Failed")
            }
        } catch (ex: Exception) {
            operation = false
            ex.printStackTrace()
            Timber.e(ex.message.toString())
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val origin = inputData.getString(KEY_ORIGIN)
        val size = inputData.getInt(SIZE_FILE, 0)
        // Passing -1 as bytes written shows an indeterminate bar and a notification that can be
        // dismissed, since no bytes have been reported yet.
        return createForegroundInfo(origin.toString(), -1, size)
    }

    /**
     * With 500 of 1000 bytes written the bar is half full and the notification is ongoing; a
     * negative count makes it indeterminate and not ongoing.
     */
    private fun createForegroundInfo(origin: String, bytesWritten: Int, totalBytes: Int): ForegroundInfo {
        val channelId = applicationContext.getString(R.string.uploader_notification_channel_id)
        val title = applicationContext.getString(R.string.uploader_notification_title)
        val cancel = applicationContext.getString(R.string.downloader_cancel_download)
        // The cancel action fires WorkManager's cancel intent for this work id, which cancels the
        // running coroutine.
        val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val notification: Notification =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(origin)
                .setSmallIcon(R.drawable.ic_baseline_insert_drive_file_24)
                .setOngoing(bytesWritten >= 0)
                .setProgress(totalBytes, bytesWritten, bytesWritten < 0)
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .build()
            // From Android Q on, the foreground info carries the data-sync service type; older
            // versions take only the id and notification.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(notificationIdBase + notificationIds.indexOf(id), notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                ForegroundInfo(notificationIdBase + notificationIds.indexOf(id), notification)
            }
    }

    private fun createChannel() {
        val channelId = applicationContext.getString(R.string.uploader_notification_channel_id)
        val importance = NotificationManager.IMPORTANCE_LOW
        // Low importance keeps progress updates silent; recreating a channel that already exists
        // with the same id leaves it in place, so calling this on every run is harmless.
        NotificationChannel(channelId, "uploader", importance).apply {

            notificationManager.createNotificationChannel(this)
        }
    }
}
