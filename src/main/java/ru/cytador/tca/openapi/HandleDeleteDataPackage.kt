package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * An empty or null body makes Gson return null, so the !! below throws NullPointerException before
 * deleteDataPackage runs.
 */
@Throws(IOException::class)
fun handleDeleteDataPackage(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // The interface writes its JSON reply into this end; WebView reads it through the connected
    // inputStream.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр DataPackageDownloadsPath
    val dataPackageDownloadsPath = gson.fromJson(request.body, DataPackageDownloadsPath::class.java)

    // Вызов метода интерфейса deleteDataPackage
    webViewInterface.deleteDataPackage(dataPackageDownloadsPath!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
