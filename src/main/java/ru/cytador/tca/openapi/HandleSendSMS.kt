/*
 * Parses a DataSMS from the JSON body and hands it to webViewInterface.sendSMS with a pipe's
 * writing end. The reading end is returned as the JSON body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleSendSMS(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()
    val pipedInputStream = PipedInputStream()
    val pipedOutputStream = PipedOutputStream(pipedInputStream)
    val sms = gson.fromJson(request.body, DataSMS::class.java)!!
    webViewInterface.sendSMS(sms, pipedOutputStream)

    val response = WebResourceResponse("application/json", "utf-8", pipedInputStream)
    // The 200 status and "Ok" phrase are set unconditionally, so the JSON written by sendSMS is
    // the only per-request result.
    response.setStatusCodeAndReasonPhrase(200, "Ok")

    return response
}
