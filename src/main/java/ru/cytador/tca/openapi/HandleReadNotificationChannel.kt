/*
 * Reads a NotificationChannelInfo from the JSON body and passes it to
 * webViewInterface.readNotificationChannel with a pipe's writing end. The pipe's reading end is
 * returned as a JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleReadNotificationChannel(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    // The pipe is connected before the call, so the callee has somewhere to write its result.
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val info = gson.fromJson(request.body, NotificationChannelInfo::class.java)!!
    webViewInterface.readNotificationChannel(info, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
