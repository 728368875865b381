/*
 * Streams the result of getKpoFolder back through a pipe: the interface gets the write end, and a
 * 200 JSON response wraps the read end.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

@Throws(IOException::class)
fun handleGetKpoFolder(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val inStream = PipedInputStream()
    val outStream = PipedOutputStream(inStream)
    webViewInterface.getKpoFolder(outStream)
    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inStream
    )
    // The status is 200 regardless of what, or whether, the interface writes.
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
