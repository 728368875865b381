/*
 * Bridges a WebView request to create a notification channel: Gson parses the body into
 * NotificationChannelInfo, webViewInterface.createNotificationChannel receives it and a pipe's
 * write end, and the read end is returned as the JSON body.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse

import com.google.gson.Gson

import java.io.PipedInputStream
import java.io.PipedOutputStream

import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

public fun handleCreateNotificationChannel(request: WebViewRequest, webViewInterface: WebViewInterface): WebResourceResponse {
    val gson = Gson()

    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    val notificationChannel: NotificationChannelInfo = gson.fromJson(request.body, NotificationChannelInfo::class.java)
    webViewInterface.createNotificationChannel(notificationChannel, outputStream)

    // The MIME type and UTF-8 encoding are declared here, while the bytes themselves come through
    // the pipe.
    val response = WebResourceResponse(
        "application/json",
        "utf-8",
        inputStream
    )
    response.setStatusCodeAndReasonPhrase(200, "Ok")
    return response
}
