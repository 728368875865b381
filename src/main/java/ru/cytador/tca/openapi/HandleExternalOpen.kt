package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * An empty body yields null from Gson, so the !! throws and externalOpen is never called.
 */
fun handleExternalOpen(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр ExternalIntentRequest
    val externalIntentRequest = gson.fromJson(request.body, ExternalIntentRequest::class.java)

    // Вызов метода интерфейса externalOpen
    webViewInterface.externalOpen(externalIntentRequest!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // The status is always 200, whatever externalOpen wrote.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
