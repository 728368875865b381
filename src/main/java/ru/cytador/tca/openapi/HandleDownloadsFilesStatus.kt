package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * A null or empty body makes the !! throw before downloadsFilesStatus runs.
 */
fun handleDownloadsFilesStatus(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // The connected pipe carries the JSON reply from downloadsFilesStatus to WebView.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр CommandDownloadFilesStatus
    val status = gson.fromJson(request.body, CommandDownloadFilesStatus::class.java)

    // Вызов метода интерфейса downloadsFilesStatus
    webViewInterface.downloadsFilesStatus(status!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
