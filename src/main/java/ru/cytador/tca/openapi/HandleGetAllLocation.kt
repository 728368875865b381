package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * The request is not read; the reply comes only from getAllLocation.
 */
@Throws(IOException::class)
fun handleGetAllLocation(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val inputStream = PipedInputStream()
    // getAllLocation writes the JSON reply here; WebView reads it from inputStream.
    val outputStream = PipedOutputStream(inputStream)

    // Вызов метода интерфейса getAllLocation
    webViewInterface.getAllLocation(outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is always 200.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
