package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * A body that Gson reads as null makes the !! throw NullPointerException, so downloadsFilesCancel
 * is not called.
 */
@Throws(IOException::class)
fun handleDownloadsFilesCancel(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // Reply JSON written here by downloadsFilesCancel reaches WebView through the connected
    // inputStream.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр CommandWithIdsBase
    val command = gson.fromJson(request.body, CommandWithIdsBase::class.java)

    // Вызов метода интерфейса downloadsFilesCancel
    webViewInterface.downloadsFilesCancel(command!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
