package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * Uses the same Emit body as handleEmitConnection; only the interface method differs.
 */
fun handleEmitWithAckConnection(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // Whatever emitWithAckConnection writes here becomes the response body.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр Emit
    val emit = gson.fromJson(request.body, Emit::class.java)

    // Вызов метода интерфейса emitWithAckConnection
    webViewInterface.emitWithAckConnection(emit!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
