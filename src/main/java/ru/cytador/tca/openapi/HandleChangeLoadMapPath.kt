/*
 * Answers a change-load-map-path request without reading its body:
 * webViewInterface.changeLoadMapPath writes into a pipe, and the pipe's read end becomes the JSON
 * response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleChangeLoadMapPath(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    webViewInterface.changeLoadMapPath(outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    // The status is always 200, so only the piped body can differ from one outcome to another.
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
