/*
 * Answers a delete-all-location request without reading its body:
 * webViewInterface.deleteAllLocation writes into a pipe, and the pipe's read end is returned as
 * the JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleDeleteAllLocation(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Only the output stream is passed, so what this call writes is the entire response body.
    webViewInterface.deleteAllLocation(outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
