/*
 * Calls hideApp on the interface, giving it a pipe's write end for its output, and returns the
 * read end as a 200 JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleHideApp(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val inStream = PipedInputStream()
    val outStream = PipedOutputStream(inStream)
    // Whatever hideApp writes to outStream is what the WebView receives as the body.
    webViewInterface.hideApp(outStream)
    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
