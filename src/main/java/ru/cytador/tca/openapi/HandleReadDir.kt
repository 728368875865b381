/*
 * Parses the body into a StorageFile and gives it to webViewInterface.readDir with the pipe's
 * output side. The returned response carries the pipe's input side as its JSON body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleReadDir(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // If Gson yields null for the body, !! throws NullPointerException and no response is built.
    val file = gson.fromJson(request.body, StorageFile::class.java)!!
    webViewInterface.readDir(file, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
