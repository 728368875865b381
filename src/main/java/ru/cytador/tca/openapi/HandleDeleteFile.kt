package ru.cytador.tca.openapi

import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.web.WebViewInterface

@Throws(IOException::class)
fun handleDeleteFile(
    request: WebViewRequest,
    webViewInterface: WebViewInterface
): WebResourceResponse {
    val gson = Gson()
    val inputStream = PipedInputStream()
    // The pipe is connected, so whatever deleteFile writes here becomes the response body that
    // WebView reads.
    val outputStream = PipedOutputStream(inputStream)

    // Десериализация JSON-строки в экземпляр StorageFile
    val storageFile = gson.fromJson(request.body, StorageFile::class.java)

    // Вызов метода интерфейса deleteFile
    webViewInterface.deleteFile(storageFile!!, outputStream)

    val webResourceResponse = WebResourceResponse("application/json", "utf-8", inputStream)
    // Status is always 200 here; this handler never sets another code.
    webResourceResponse.setStatusCodeAndReasonPhrase(200, "Ok")

    return webResourceResponse
}
