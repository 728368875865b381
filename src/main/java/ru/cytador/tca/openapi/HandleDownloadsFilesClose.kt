package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * The body has the same type as in the cancel handler, CommandWithIdsBase; a null result makes the
 * !! throw.
 */
@Throws(IOException::class)
fun handleDownloadsFilesClose(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // downloadsFilesClose writes into this end, and the response streams whatever it writes.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр CommandWithIdsBase
    val command = gson.fromJson(request.body, CommandWithIdsBase::class.java)

    // Вызов метода интерфейса downloadsFilesClose
    webViewInterface.downloadsFilesClose(command!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
