package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

@Throws(IOException::class)
fun handleDownloadIntoMap(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // downloadIntoMap writes the JSON reply here; WebView reads it from the connected inputStream.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр MapFileInfo
    val mapFileInfo = gson.fromJson(request.body, MapFileInfo::class.java)

    // Вызов метода интерфейса downloadIntoMap
    webViewInterface.downloadIntoMap(mapFileInfo!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is always 200 "Ok", whatever downloadIntoMap wrote.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
