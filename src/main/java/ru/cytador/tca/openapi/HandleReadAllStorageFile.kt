/*
 * Takes no input from the request. It asks webViewInterface.readAllStorageFile to write into a
 * pipe and returns the pipe's read end as the JSON body, with status 200.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleReadAllStorageFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    webViewInterface.readAllStorageFile(pipedOutputStream)

    // The bytes written to the pipe are decoded as UTF-8.
    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
