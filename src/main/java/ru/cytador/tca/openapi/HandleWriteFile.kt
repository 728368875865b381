/*
 * Decodes WriteAppendOperationData from the JSON body and calls webViewInterface.writeFile with a
 * pipe's output side. The connected input side is returned as the response body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleWriteFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val data = gson.fromJson(request.body, WriteAppendOperationData::class.java)!!
    // The response is built only after writeFile returns. Its body carries whatever writeFile puts
    // into the pipe.
    webViewInterface.writeFile(data, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
