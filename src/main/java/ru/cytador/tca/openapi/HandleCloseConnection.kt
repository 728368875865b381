/*
 * Bridges a WebView close-connection request: the body is parsed into ResponseConnect and passed
 * with a pipe's write end to webViewInterface.closeConnection, and the pipe's read end becomes the
 * JSON response body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleCloseConnection(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val connection: ResponseConnect = gson.fromJson(request.body, ResponseConnect::class.java)
    webViewInterface.closeConnection(connection, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    // The 200 status is fixed before anything closeConnection writes is read.
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
