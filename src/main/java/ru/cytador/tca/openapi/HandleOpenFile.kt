/*
 * Parses the request body as JSON into OpenOperationData, hands it to webViewInterface.openFile
 * with the write end of a pipe, and returns the pipe's read end as a JSON response body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleOpenFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // If Gson parses the body to null, !! throws NullPointerException before openFile is called.
    val data = gson.fromJson(request.body, OpenOperationData::class.java)!!
    webViewInterface.openFile(data, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
