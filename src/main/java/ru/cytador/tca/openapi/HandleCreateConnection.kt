/*
 * Bridges a WebView create-connection request: the body becomes a Connect object,
 * webViewInterface.createConnection gets it along with a pipe's write end, and the pipe's read end
 * is served as JSON.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleCreateConnection(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val connection: Connect = gson.fromJson(request.body, Connect::class.java)
    // The reply content comes from createConnection writing into outputStream; this function
    // writes nothing to it itself.
    webViewInterface.createConnection(connection, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
