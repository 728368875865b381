/*
 * Parses the body into a DataPackageLink, passes it to moveFileFromServer together with a pipe's
 * write end, and returns the pipe's read end with status 200.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

@Throws(IOException::class)
fun handleMoveFileFromServer(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inStream = PipedInputStream()
    val outStream = PipedOutputStream(inStream)
    val link = gson.fromJson(request.body, DataPackageLink::class.java)
    // A null parse result, as from an empty body, makes !! throw NullPointerException, and no
    // response is returned.
    webViewInterface.moveFileFromServer(link!!, outStream)
    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
