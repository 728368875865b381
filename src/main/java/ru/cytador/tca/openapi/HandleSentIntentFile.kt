/*
 * Reads a StorageFile from the request body and passes it to webViewInterface.sentIntentFile with
 * a pipe's output side. The response streams whatever that method writes.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleSentIntentFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // If Gson returns null here, !! throws NullPointerException before sentIntentFile is called.
    val file = gson.fromJson(request.body, StorageFile::class.java)!!
    webViewInterface.sentIntentFile(file, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
