/*
 * Bridges a WebView close-file request: Gson maps the body onto StorageFile, which
 * webViewInterface.closeFile receives with a pipe's write end, and the read end is returned as the
 * JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleCloseFile(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    // The WebView reads the response from this stream, which yields only what closeFile writes to
    // the connected output.
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val storageFile: StorageFile = gson.fromJson(request.body, StorageFile::class.java)
    webViewInterface.closeFile(storageFile, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
