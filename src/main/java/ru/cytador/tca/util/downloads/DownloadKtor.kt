/*
 * Downloads a URL with GET into memory, then writes it to the given stream, reporting the outcome
 * as a cold flow of DownloadResult. The whole body is buffered in one array before writing, so the
 * stream gets all bytes or none. Cancellation is rethrown; other failures become Error values.
 */
package ru.cytador.tca.util.downloads

import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.util.toByteArray
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber
import java.io.OutputStream

@OptIn(io.ktor.util.InternalAPI::class)
fun HttpClient.downloadFile(
    file: OutputStream,
    url: String
): Flow<DownloadResult> = flow {
    try {
        val response = HttpStatement(HttpRequestBuilder().apply {
            url(url)
            method = HttpMethod.Get
            onDownload { bytesSentTotal, contentLength ->
                Timber.d("$bytesSentTotal - $contentLength")
            }
        }, this@downloadFile).execute()

        // With no length given (chunked), the body is read to its end here.
        val length = response.contentLength()
        // Math.toIntExact throws ArithmeticException for lengths above Int.MAX_VALUE, which the
        // final catch reports as "Failed to connect".
        val byteArray = length?.let { ByteArray(Math.toIntExact(it)) } ?: response.content.toByteArray()
        Timber.d("скачал $byteArray")

        // A body read to its end is already complete, so starting at its size makes the loop below
        // read nothing.
        var offset = if (length == null) byteArray.size else 0

        do {
            // A non-positive count ends the loop; e.g. a 10-byte body arriving as 6 then 4 bytes
            // stops at offset 10.
            val currentRead = response.content.readAvailable(byteArray, offset, byteArray.size - offset)
            if (currentRead > 0) offset += currentRead
        } while (currentRead > 0 && offset < byteArray.size)

        Timber.d("Прочитал $byteArray")

        // A body that ends before its announced length is not a download.
        if (response.status.isSuccess() && offset == byteArray.size) {
            withContext(Dispatchers.IO) {
                file.write(byteArray)
            }
            emit(DownloadResult.Success)
        } else {
            Timber.d("File not downloaded")
            emit(DownloadResult.Error("File not downloaded"))
        }
    } catch (e: TimeoutCancellationException) {
        Timber.d("Connection timed out")
        emit(DownloadResult.Error("Connection timed out", e))
    } catch (e: CancellationException) {
        // TimeoutCancellationException is itself a CancellationException, so it must be caught
        // first above; other cancellations propagate to stop the collector.
        throw e
    } catch (e: Throwable) {
        Timber.d("Failed to connect")
        emit(DownloadResult.Error("Failed to connect", e as? Exception))
    }
}
