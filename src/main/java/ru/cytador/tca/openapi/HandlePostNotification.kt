/*
 * Turns the JSON body into NotificationBuildData and forwards it to
 * webViewInterface.postNotification with a pipe's writing side. The response streams back whatever
 * is written there.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handlePostNotification(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    // Reads block until the writer writes or closes the pipe, and piped streams expect the writer
    // and the reader on different threads.
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val data = gson.fromJson(request.body, NotificationBuildData::class.java)!!
    webViewInterface.postNotification(data, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
