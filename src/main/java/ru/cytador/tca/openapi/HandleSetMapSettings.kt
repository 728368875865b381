/*
 * Decodes MapSettings from the body JSON and forwards them to webViewInterface.setMapSettings with
 * the write end of a pipe. The read end is returned as a JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleSetMapSettings(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    // The default pipe buffer holds 1024 bytes, and writes beyond that block until the reader
    // drains them.
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val settings = gson.fromJson(request.body, MapSettings::class.java)!!
    webViewInterface.setMapSettings(settings, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
