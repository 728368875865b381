/*
 * Bridges a WebView brightness request: Gson turns the body into BrightnessData,
 * webViewInterface.changeScreenBrightness gets that plus a pipe's write end, and the pipe's read
 * end is served as JSON.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleChangeScreenBrightness(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // The pipe already exists at this point, but if fromJson throws, no response is built and the
    // exception passes to the caller.
    val brightnessData: BrightnessData = gson.fromJson(request.body, BrightnessData::class.java)
    webViewInterface.changeScreenBrightness(brightnessData, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
