package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * The request is not read; the reply comes only from getAllSMS.
 */
@Throws(IOException::class)
fun handleGetAllSMS(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val inputStream = PipedInputStream()
    // getAllSMS writes its JSON into this end of the pipe; WebView reads the other end.
    val outputStream = PipedOutputStream(inputStream)

    // Вызов метода интерфейса getAllSMS
    webViewInterface.getAllSMS(outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is always 200.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
