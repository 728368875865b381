/*
 * Handles downloads started in the map WebView. PDFs are passed back into the page by loading a
 * URL built by WebViewInterface. Other types are saved by FileUtils.saveFileFromBase64, with an
 * extension picked from the MIME type, and a toast appears when saving reports success.
 */
package ru.cytador.tca.web

import android.content.Context
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast
import ru.cytador.tca.util.FileUtils

class WebDownloadListener(private val context: Context, private val webMap: WebView): DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (mimetype == "application/pdf") {
            webMap.loadUrl(WebViewInterface.getBase64StringFromBlobUrl(
                url!!,
                mimetype))
        } else {
            // url and mimetype are forced non-null, so a download with either missing throws here.
            // For example, image/png saves with png, application/xml with svg, and any other type
            // with txt.
            if (FileUtils.saveFileFromBase64(
                    url!!,
                    mimetype!!,
                    when (mimetype) {
                        "image/jpeg" -> {
                            "jpeg"
                        }
                        "image/png" -> {
                            "png"
                        }
                        "application/xml" -> {
                            "svg"
                        }
                        else -> {
                            "txt"
                        }
                    }
                )
            ) {
                Toast.makeText(context, "FILE DOWNLOADED!", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
