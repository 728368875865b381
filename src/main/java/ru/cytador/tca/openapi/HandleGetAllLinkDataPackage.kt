package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * The request is not read; only what getAllLinkDataPackage writes into the pipe forms the reply.
 */
@Throws(IOException::class)
fun handleGetAllLinkDataPackage(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Вызов метода интерфейса getAllLinkDataPackage
    webViewInterface.getAllLinkDataPackage(outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is always 200 "Ok".
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
