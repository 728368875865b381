/*
 * Stand-in for the coolerfall HTTP download manager, which no registry serves: the members
 * DownloadWorker calls, written from its calls. Each request downloads through OkHttp into
 * <external files dir>/<relative directory>, retrying on network errors; an HTTP error status
 * fails the request at once.
 */
package com.coolerfall.download

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

enum class Priority { LOW, NORMAL, HIGH }

interface DownloadCallback {
    fun onStart(downloadId: Int, totalBytes: Long) {}
    fun onRetry(downloadId: Int) {}
    fun onProgress(downloadId: Int, bytesWritten: Long, totalBytes: Long) {}
    fun onSuccess(downloadId: Int, filepath: String) {}
    fun onFailure(downloadId: Int, statusCode: Int, errMsg: String?) {}
}

class OkHttpDownloader private constructor(val client: OkHttpClient) {
    companion object {
        fun create(client: OkHttpClient) = OkHttpDownloader(client)
    }
}

class DownloadRequest private constructor(
    val url: String,
    val callback: DownloadCallback,
    val retryTime: Int,
    val retryIntervalMillis: Long,
    val progressIntervalMillis: Long,
    val relativeDirectory: String,
    val priority: Priority
) {
    class Builder {
        private var url = ""
        private var callback: DownloadCallback = object : DownloadCallback {}
        private var retryTime = 0
        private var retryInterval = 0L
        private var progressInterval = 0L
        private var relativeDirectory = ""
        private var priority = Priority.NORMAL

        fun url(url: String) = apply { this.url = url }
        fun downloadCallback(callback: DownloadCallback) = apply { this.callback = callback }
        fun retryTime(times: Int) = apply { retryTime = times }
        fun retryInterval(interval: Long, unit: TimeUnit) = apply { retryInterval = unit.toMillis(interval) }
        fun progressInterval(interval: Long, unit: TimeUnit) = apply { progressInterval = unit.toMillis(interval) }
        fun relativeDirectory(directory: String) = apply { relativeDirectory = directory }
        fun priority(priority: Priority) = apply { this.priority = priority }
        fun build() = DownloadRequest(url, callback, retryTime, retryInterval, progressInterval, relativeDirectory, priority)
    }
}

class DownloadManager private constructor(
    private val context: Context,
    private val client: OkHttpClient,
    threadPoolSize: Int,
    private val logger: (String) -> Unit
) {
    /**
     * Requests run in the order add queues them, and this stub never reads the stored priority,
     * unlike the coolerfall library, whose request queue takes higher-priority requests first.
     */
    private val executor = Executors.newFixedThreadPool(threadPoolSize)
    private val running = ConcurrentHashMap.newKeySet<Int>()
    private val calls = ConcurrentHashMap<Int, Call>()
    private val cancelled = ConcurrentHashMap.newKeySet<Int>()
    private val urls = ConcurrentHashMap<Int, String>()
    private var nextId = 1

    class Builder {
        private lateinit var context: Context
        private var downloader: OkHttpDownloader? = null
        private var threadPoolSize = 3
        private var logger: (String) -> Unit = {}

        fun context(context: Context) = apply { this.context = context }
        fun downloader(downloader: OkHttpDownloader) = apply { this.downloader = downloader }
        fun threadPoolSize(size: Int) = apply { threadPoolSize = size }
        fun logger(logger: (String) -> Unit) = apply { this.logger = logger }
        fun build() = DownloadManager(context, downloader?.client ?: OkHttpClient(), threadPoolSize, logger)
    }

    /**
     * Queues the request and returns its id, or -1 while the same URL is being downloaded.
     */
    @Synchronized
    fun add(request: DownloadRequest): Int {
        if (urls.containsValue(request.url)) return -1
        val id = nextId++
        urls[id] = request.url
        running.add(id)
        executor.execute { run(id, request) }
        return id
    }

    fun isDownloading(id: Int): Boolean = id in running

    fun cancel(id: Int): Boolean {
        if (id !in running) return false
        cancelled.add(id)
        calls[id]?.cancel()
        return true
    }

    private fun run(id: Int, request: DownloadRequest) {
        val directory = File(context.getExternalFilesDir(null), request.relativeDirectory).apply { mkdirs() }
        val file = File(directory, request.url.substringAfterLast('/').substringBefore('?').ifEmpty { "download_$id" })
        var attempt = 0
        try {
            while (true) {
                try {
                    download(id, request, file)
                    request.callback.onSuccess(id, file.path)
                    return
                } catch (e: HttpStatusException) {
                    request.callback.onFailure(id, e.code, e.message)
                    return
                } catch (e: IOException) {
                    if (id in cancelled || attempt++ >= request.retryTime) {
                        request.callback.onFailure(id, 0, e.message)
                        return
                    }
                    logger("retry $id: ${e.message}")
                    request.callback.onRetry(id)
                    Thread.sleep(request.retryIntervalMillis)
                }
            }
        } finally {
            running.remove(id)
            calls.remove(id)
            urls.remove(id)
            cancelled.remove(id)
        }
    }

    private class HttpStatusException(val code: Int) : IOException("HTTP $code")

    private fun download(id: Int, request: DownloadRequest, file: File) {
        val call = client.newCall(Request.Builder().url(request.url).build())
        calls[id] = call
        if (id in cancelled) call.cancel()
        call.execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            val body = response.body!!
            val total = body.contentLength()
            request.callback.onStart(id, total)
            var written = 0L
            var lastProgress = 0L
            file.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        written += n
                        val now = System.currentTimeMillis()
                        if (now - lastProgress >= request.progressIntervalMillis) {
                            lastProgress = now
                            request.callback.onProgress(id, written, total)
                        }
                    }
                }
            }
            request.callback.onProgress(id, written, total)
        }
    }
}
