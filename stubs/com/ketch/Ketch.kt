/*
 * Stand-in for the Ketch download manager, which no registry serves: the members this app calls,
 * written from its calls. Downloads run for real through OkHttp; their state is published on
 * observeDownloads(). Notifications are not shown.
 */
package com.ketch

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

enum class Status { QUEUED, STARTED, PROGRESS, SUCCESS, CANCELLED, FAILED, PAUSED, DEFAULT }

data class NotificationConfig(val enabled: Boolean, val ongoingNotificationIcon: Int)

data class DownloadModel(
    val id: Int,
    val url: String,
    val path: String,
    val fileName: String,
    val metaData: String,
    val status: Status,
    val progress: Int,
    val total: Long
)

class Ketch private constructor(val notificationConfig: NotificationConfig?) {
    private val client = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Download records live only in this in-memory flow, so observeDownloads and getAllDownloads
     * start empty on each launch, unlike the real Ketch, which keeps its records in a database.
     */
    private val downloads = MutableStateFlow<List<DownloadModel>>(emptyList())
    private val calls = ConcurrentHashMap<Int, Call>()
    private var nextId = 1

    class Builder {
        private var notificationConfig: NotificationConfig? = null

        fun setNotificationConfig(config: NotificationConfig) = apply { notificationConfig = config }

        /**
         * The context is ignored in this stub, so nothing is scheduled through WorkManager; the
         * real Ketch uses the context to run its downloads as WorkManager work.
         */
        fun build(context: Context) = Ketch(notificationConfig)
    }

    companion object {
        fun builder() = Builder()
    }

    fun download(url: String, path: String, fileName: String, metaData: String = ""): Int {
        val id = synchronized(this) { nextId++ }
        downloads.update { it + DownloadModel(id, url, path, fileName, metaData, Status.QUEUED, 0, 0) }
        val call = client.newCall(Request.Builder().url(url).build())
        calls[id] = call
        scope.launch { run(id, call, File(path, fileName)) }
        return id
    }

    private fun run(id: Int, call: Call, file: File) {
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body!!
                val total = body.contentLength()
                set(id) { it.copy(status = Status.STARTED, total = total) }
                var written = 0L
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    body.byteStream().use { input ->
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            written += n
                            val percent = if (total > 0) (written * 100 / total).toInt() else 0
                            set(id) { it.copy(status = Status.PROGRESS, progress = percent) }
                        }
                    }
                }
                set(id) { it.copy(status = Status.SUCCESS, progress = 100, total = written) }
            }
        } catch (e: IOException) {
            set(id) { if (it.status == Status.CANCELLED) it else it.copy(status = Status.FAILED) }
        } finally {
            calls.remove(id)
        }
    }

    private fun set(id: Int, change: (DownloadModel) -> DownloadModel) =
        downloads.update { list -> list.map { if (it.id == id) change(it) else it } }

    fun observeDownloads(): Flow<List<DownloadModel>> = downloads

    suspend fun getAllDownloads(): List<DownloadModel> = downloads.value

    fun cancel(id: Int) {
        set(id) { if (it.status == Status.SUCCESS || it.status == Status.FAILED) it else it.copy(status = Status.CANCELLED) }
        calls[id]?.cancel()
    }

    fun clearDb(id: Int, deleteFile: Boolean) {
        cancel(id)
        val model = downloads.value.firstOrNull { it.id == id } ?: return
        if (deleteFile) File(model.path, model.fileName).delete()
        downloads.update { list -> list.filter { it.id != id } }
    }
}
