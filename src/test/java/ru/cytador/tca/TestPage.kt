package ru.cytador.tca

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.google.gson.Gson
import java.io.InputStream
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import ru.cytador.tca.web.WebViewInterface

/**
 * The web page's part: requests sent through the WebView's client as the WebView sends them.
 */
class TestPage(val activity: Activity) {
    val fragment get() = TestDevice.mainFragment(activity)!!
    val webView get() = fragment.webView
    val client get() = shadowOf(webView).webViewClient
    val bridge get() = shadowOf(webView).getJavascriptInterface("Android") as WebViewInterface

    class Request(
        private val url: String,
        private val method: String = "GET",
        private val headers: Map<String, String> = emptyMap()
    ) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    fun request(path: String, body: Any? = null, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse? {
        val query = body?.let { "?body=" + Uri.encode(it as? String ?: Gson().toJson(it)) } ?: ""
        return client.shouldInterceptRequest(webView, Request("https://tca.local$path$query", method, headers))
    }

    /** The answer to /android/<route>, read as the WebView reads it. */
    fun call(route: String, body: Any? = null): String = read(request("/android/$route", body)!!.data)

    companion object {
        /** Reads a stream to its end on another thread while the app's main thread runs. */
        fun read(input: InputStream): String {
            val reading = Executors.newSingleThreadExecutor().submit<String> { input.readBytes().decodeToString() }
            TestDevice.waitFor { reading.isDone }
            return reading.get()
        }
    }

    /** The page's /android/events stream: frames collected as they arrive. */
    inner class Events {
        private val text = StringBuffer()
        val response = request("/android/events")!!

        init {
            Thread {
                val buffer = ByteArray(4096)
                while (true) {
                    val n = response.data.read(buffer)
                    if (n < 0) break
                    text.append(String(buffer, 0, n, Charsets.UTF_8))
                }
            }.apply { isDaemon = true }.start()
        }

        /** The data of the first frame of that event, waiting for it. */
        fun await(event: String): String {
            val head = "event: $event\ndata:"
            TestDevice.waitFor { text.indexOf(head) >= 0 && text.indexOf("\n\n", text.indexOf(head)) >= 0 }
            val start = text.indexOf(head) + head.length
            return text.substring(start, text.indexOf("\n\n", start))
        }

        fun all(event: String): List<String> =
            Regex("event: $event\ndata:(.*)\n\n").findAll(text).map { it.groupValues[1] }.toList()
    }
}
