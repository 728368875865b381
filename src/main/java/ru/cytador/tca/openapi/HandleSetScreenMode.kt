/*
 * Parses a DataLight from the request's JSON body and passes it to webViewInterface.setScreenMode
 * with a pipe's write end. The connected read end becomes the 200 JSON response body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleSetScreenMode(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    // If Gson parses the body to null, !! throws NullPointerException and setScreenMode is not
    // reached.
    val light = gson.fromJson(request.body, DataLight::class.java)!!
    webViewInterface.setScreenMode(light, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
