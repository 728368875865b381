/*
 * Bridges a WebView archive request: Gson parses the body into ArchiveOperationData, which goes to
 * webViewInterface.archiveFile along with a pipe's write end, and the pipe's read end is returned
 * as the JSON body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleArchiveFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val operationData: ArchiveOperationData = gson.fromJson(request.body, ArchiveOperationData::class.java)
    webViewInterface.archiveFile(operationData, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    // The status is set to 200 here regardless of what archiveFile writes into the pipe.
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
