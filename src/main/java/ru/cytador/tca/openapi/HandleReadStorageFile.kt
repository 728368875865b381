/*
 * Deserializes a StorageFile from the body and calls webViewInterface.readStorageFile with a
 * pipe's output stream. The response body is the connected input stream.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleReadStorageFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val file = gson.fromJson(request.body, StorageFile::class.java)!!
    webViewInterface.readStorageFile(file, pipedOutputStream)

    // The response body holds only what readStorageFile writes to the pipe. Nothing here adds to
    // it.
    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
