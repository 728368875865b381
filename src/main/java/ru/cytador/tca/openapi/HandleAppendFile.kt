/*
 * Bridges a WebView append-file request: the JSON body becomes WriteAppendOperationData,
 * webViewInterface.appendFile writes its reply into a pipe, and the pipe's read end is returned as
 * a JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleAppendFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    // Linking the writer to this reader lets whatever appendFile writes reach the WebView as the
    // response body.
    val outputStream = PipedOutputStream(inputStream)

    val operationData: WriteAppendOperationData = gson.fromJson(request.body, WriteAppendOperationData::class.java)
    webViewInterface.appendFile(operationData, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
