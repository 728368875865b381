/*
 * Ignores the request contents and asks webViewInterface.version to write into a pipe. The pipe's
 * read end is returned as a 200 JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleVersion(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // The pipe was connected when it was constructed, so version can write to it at once.
    webViewInterface.version(pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
