package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * The request body is not read; the reply is whatever downloadsFilesList writes into the pipe.
 */
fun handleDownloadsFilesList(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Вызов метода интерфейса downloadsFilesList
    webViewInterface.downloadsFilesList(outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is always 200.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
