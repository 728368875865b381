/*
 * Decodes ReadOperationData from the JSON body and calls webViewInterface.readFile with the write
 * end of a connected pipe. The read end is wrapped in a 200 application/json response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleReadFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    // A new Gson instance is created for each call, so no parser state is shared between requests.
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val data = gson.fromJson(request.body, ReadOperationData::class.java)!!
    webViewInterface.readFile(data, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
