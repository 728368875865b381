/*
 * Decodes a NotificationChannelInfo from the request's JSON body and passes it to
 * webViewInterface.openSettingsNotificationChannel with a pipe's write end. The WebView then reads
 * whatever that call writes, through the pipe's read end.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleOpenSettingsNotificationChannel(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val info = gson.fromJson(request.body, NotificationChannelInfo::class.java)!!
    webViewInterface.openSettingsNotificationChannel(info, pipedOutputStream)

    // The status is always 200, so any outcome of the call can appear only in the streamed JSON.
    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
