package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

/**
 * A null or empty body gives a null dataPackageLink, and !! throws before downloadDataPackage runs.
 */
@Throws(IOException::class)
fun handleDownloadDataPackage(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // The response body is whatever downloadDataPackage writes into this end of the pipe.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр DataPackageLink
    val dataPackageLink = gson.fromJson(request.body, DataPackageLink::class.java)

    // Вызов метода интерфейса downloadDataPackage
    webViewInterface.downloadDataPackage(dataPackageLink!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
