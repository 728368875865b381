/*
 * Bridges a WebView request to load file data from a URI: the body is parsed into ImportFileURI
 * and passed with a pipe's write end to webViewInterface.dataFileFromURI, and that call's output
 * becomes the JSON response.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleDataFileFromURI(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val importFileURI: ImportFileURI = gson.fromJson(request.body, ImportFileURI::class.java)
    webViewInterface.dataFileFromURI(importFileURI, outputStream)

    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    // Status 200 is set in every case, whatever dataFileFromURI writes.
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
