package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

fun handleDeleteNotificationChannel(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // deleteNotificationChannel writes its JSON reply into this end; WebView reads it through
    // inputStream.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр NotificationChannelInfo
    val notificationChannel = gson.fromJson(request.body, NotificationChannelInfo::class.java)

    // Вызов метода интерфейса deleteNotificationChannel
    webViewInterface.deleteNotificationChannel(notificationChannel!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
