/*
 * Decodes the request body into an ImageExif with Gson, passes it and a pipe's write end to
 * getImageExifData, and returns the pipe's read end as a 200 JSON response.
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
fun handleGetImageExifData(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val inStream = PipedInputStream()
    val outStream = PipedOutputStream(inStream)
    val imageExif = gson.fromJson(request.body, ImageExif::class.java)
    // If Gson yields null, as it does for an empty body, !! throws NullPointerException before the
    // interface is called.
    webViewInterface.getImageExifData(imageExif!!, outStream)
    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
