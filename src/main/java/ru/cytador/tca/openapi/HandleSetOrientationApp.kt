/*
 * Turns the JSON body into OrientationSettings and calls webViewInterface.setOrientationApp with a
 * pipe's writing end. The WebView reads the result from the pipe's reading end.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleSetOrientationApp(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // A body that Gson maps to null makes !! throw NullPointerException before setOrientationApp
    // runs.
    val settings = gson.fromJson(request.body, OrientationSettings::class.java)!!
    webViewInterface.setOrientationApp(settings, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
