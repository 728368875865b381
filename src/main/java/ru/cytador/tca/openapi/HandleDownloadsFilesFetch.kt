package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * An empty or null body makes the !! throw before downloadsFilesFetch runs.
 */
@Throws(IOException::class)
fun handleDownloadsFilesFetch(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // downloadsFilesFetch writes the JSON reply here; WebView reads it through inputStream.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр CommandDownloadFilesFetch
    val fetch = gson.fromJson(request.body, CommandDownloadFilesFetch::class.java)

    // Вызов метода интерфейса downloadsFilesFetch
    webViewInterface.downloadsFilesFetch(fetch!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is fixed at 200 "Ok", whatever the fetch wrote.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
