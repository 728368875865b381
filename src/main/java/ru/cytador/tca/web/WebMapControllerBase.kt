/*
 * Routes the WebView's resource requests by method and path. MOVE requests to /receive start a
 * download through the JavaScript bridge, and MOVE requests to /send queue an upload job. Paths
 * under /test/ are served from the app's bundled assets, and paths under /android/ go to the
 * Routing object. Everything else falls through to the WebView's default loading. The constructor
 * registers one WebViewInterface as the page's JavaScript bridge and shares it with Routing and
 * the download path. Upload jobs are unique per origin path, and their WorkInfo changes are sent
 * to the page as progress and status events through mainFragment.managerSSE.
 */
package ru.cytador.tca.web

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.asDeferred

import ru.cytador.tca.MainFragmentBase
import ru.cytador.tca.R
import ru.cytador.tca.openapi.DataPackageLink
import ru.cytador.tca.openapi.DownloadDataPackageProgress
import ru.cytador.tca.openapi.Routing
import ru.cytador.tca.openapi.StatusDownloadDataPackage
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.data.webview.WebViewError
import ru.cytador.tca.worker.HttpClientWorker

import timber.log.Timber

/**
 * The constructor reads mainFragment.webView, so the fragment's WebView must already exist when
 * this class is created. Subclasses inherit the interception and error-reporting rules below.
 */
open class WebMapControllerBase(protected val mainFragment: MainFragmentBase) : WebViewClient() {

    protected val mTag = "WebMapController"
    /**
     * A single instance serves three roles: it is exposed to page scripts, handed to Routing, and
     * used by receiveFile to start downloads.
     */
    protected val webMapInterface: WebViewInterface = WebViewInterface(mainFragment)
    protected val routing: Routing = Routing(webMapInterface)

    /**
     * WebView only makes injected objects visible to pages loaded after registration, so this runs
     * before the client handles any page.
     */
    init {
        mainFragment.webView.addJavascriptInterface(
            webMapInterface, Constants.getResourceString(R.string.INTERFACE_NAME)
        )
    }

    /**
     * Only these HTTP statuses are reported to the fragment. All other error statuses are only
     * logged.
     */
    private val listHttpErrors: Array<Int> = arrayOf(502, 307)
    /**
     * These are substrings, not whole URLs. For example, a 502 on any URL containing "maps.php?"
     * is not reported.
     */
    private val listAddressNotError: Array<String> = arrayOf("maps.php?", "openstreetmap.fr")

    /**
     * WebView calls this on a background thread, which is why putFile moves its LiveData work to
     * the main dispatcher. The MOVE checks come before the plain path checks, so a MOVE to /send
     * never reaches the asset or routing branches.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        Timber.d(request.url.toString())

        // An empty path fails every prefix check, so a request without a path goes straight to
        // default handling.
        val encodedPath = request.url.encodedPath.orEmpty()
        // Either header may be missing. The callee then answers 400 instead of throwing.
        if (request.method == "MOVE" && encodedPath.startsWith("/receive")) {
            return receiveFile(
                request.requestHeaders["origin_place"], request.requestHeaders["destination"]
            )
        } else if (request.method == "MOVE" && encodedPath.startsWith("/send")) {
            return putFile(
                request.requestHeaders["origin_place"], request.requestHeaders["destination"]
            )
        } else if (encodedPath.startsWith("/test/")) {
            // The prefix is removed to get an asset-relative name. For example,
            // "/test/map/index.html" opens "map/index.html" from the app assets.
            val path = encodedPath.replaceFirst("/test/", "")

            try {
                val inputStream: InputStream =
                    mainFragment.requireActivity().assets.open(path)
                val headers: MutableMap<String, String> = HashMap()
                //Todo проверить настройки CORS
                headers["Access-Control-Allow-Headers"] = "Content-Type"
                headers["Access-Control-Allow-Origin"] = "*"
                headers["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
                // The MIME type is always text/html, whatever the asset's extension.
                val response = WebResourceResponse("text/html", "utf-8", inputStream)
                response.responseHeaders = headers
                return response
            } catch (e: Exception) {
                e.printStackTrace()
                // Returning null here lets the WebView load the original URL itself.
                return null
            }
        } else if (request.url.encodedPath!!.startsWith("/android/")) {

            try {
                // A 501 from Routing means it did not handle the path. In that case control falls
                // through to default handling instead of returning.
                val response = routing.routingRequest(request)
                if (response.statusCode != 501) {
                    return response
                }
            } catch (e: Exception) {
                // The exception's text becomes the response body, so the page can read the failure
                // reason from the 500 response.
                val input: InputStream = ByteArrayInputStream(e.toString().toByteArray(Charset.defaultCharset()))
                val ret: WebResourceResponse = WebResourceResponse("", "", input)
                ret.setStatusCodeAndReasonPhrase(500, "Internal Server Error")
                return ret
            }
        }
        // This is reached for unmatched paths, for a 501 from Routing, and for GET requests to
        // /receive or /send.
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        Timber.e("onReceivedError " + request?.url.toString() + " " + error?.errorCode + " " + error?.description)
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse?,
    ) {
        Timber.d("onReceivedHttpError " + request.url + " " + errorResponse)
        // Reporting needs all three conditions: a response exists, its status is 502 or 307, and
        // the URL contains none of the excluded substrings.
        if (errorResponse != null && errorResponse.statusCode in listHttpErrors && !checkContainsPath(request.url.toString())) {
            mainFragment.receiverWebViewError(request, WebViewError(errorResponse.statusCode, errorResponse.reasonPhrase ?: ""))
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    /**
     * Returns true at the first matching substring. A URL matching none of them gives false.
     */
    private fun checkContainsPath(path: String): Boolean {
        var result = false
        for (pathAddress in listAddressNotError) {
            if (path.contains(pathAddress)) {
                result = true
                break
            }
        }
        return result
    }

    /**
     * Answers 200 as soon as the job is queued, before the upload runs. The actual outcome reaches
     * the page later only as SSE status events.
     */
    private fun putFile(originPlace: String?, destination: String?): WebResourceResponse? {
        try {
            // The origin is appended to the root path as a string. The request is refused unless
            // the result stays under the root after canonicalisation. For example, an origin of
            // "/../x" resolves outside the root and gets 400.
            if (originPlace != null && destination != null &&
                isInsideRoot(FileUtils.getRootPath().toString(), FileUtils.getRootPath() + originPlace)
            ) {
                // The job runs expedited while quota allows and as ordinary work otherwise. In
                // either case it waits for a connected network.
                val backgroundWorker = OneTimeWorkRequest.Builder(HttpClientWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(
                            NetworkType.CONNECTED
                        ).build()
                    )

                // The worker receives the absolute source path, the destination, and the size in
                // bytes. A nonexistent file reports a length of 0.
                val data = Data.Builder()
                    .putString("origin", FileUtils.getRootPath() + originPlace)
                    .putString("destination", destination)
                    .putInt("size", File(FileUtils.getRootPath() + originPlace).length().toInt()).build()

                val firstRequest = backgroundWorker.setInputData(data).build()

                val workManager = WorkManager.getInstance(mainFragment.requireContext())

                // The origin path is the unique work name. Under KEEP, a second /send for the same
                // path while that job is still pending keeps the existing job and drops the new
                // request, yet still answers 200.
                workManager.enqueueUniqueWork(originPlace, ExistingWorkPolicy.KEEP, firstRequest)
                val workInfos =
                    workManager.getWorkInfosForUniqueWork(originPlace).asDeferred()

                // The LiveData observe and removeObserver calls must run on the main thread, hence
                // the Main dispatcher. Tying the coroutine to the fragment's lifecycle stops the
                // wait if the fragment is destroyed.
                mainFragment.lifecycleScope.launch {
                    withContext(Dispatchers.Main) {
                        for (workInfoDownload in workInfos.await()) {
                            // An observer is attached only when this LiveData has no active
                            // observer. This keeps repeated calls from adding listeners that would
                            // send every event twice.
                            if (!workManager.workInfoLiveData(workInfoDownload.id, WebMapControllerBase::class.java)
                                    .hasActiveObservers()
                            ) {
                                workManager.workInfoLiveData(workInfoDownload.id, WebMapControllerBase::class.java)
                                    .observe(mainFragment, object : Observer<WorkInfo?> {
                                        override fun onChanged(value: WorkInfo?) {
                                            // CANCELLED, FAILED and SUCCEEDED each send a final
                                            // status string and then detach the observer. BLOCKED
                                            // and ENQUEUED are only logged.
                                            when (value?.state) {
                                                WorkInfo.State.BLOCKED -> Timber.d("BLOCKED файл  " + originPlace)
                                                WorkInfo.State.CANCELLED -> {
                                                    mainFragment.managerSSE.sendStatusDownloadPackage(
                                                        StatusDownloadDataPackage(
                                                            originPlace, "CANCEL_DOWNLOAD"
                                                        )
                                                    )
                                                    Timber.d("CANCELLED файл + " + originPlace)
                                                    workManager.workInfoLiveData(
                                                        workInfoDownload.id, WebMapControllerBase::class.java
                                                    ).removeObserver(this)
                                                }
                                                WorkInfo.State.ENQUEUED -> Timber.d("ENQUEUED файл " + originPlace)
                                                WorkInfo.State.FAILED -> {
                                                    Timber.d("Fail файл " + originPlace)
                                                    mainFragment.managerSSE.sendStatusDownloadPackage(
                                                        StatusDownloadDataPackage(
                                                            originPlace, "ERROR_DOWNLOAD"
                                                        )
                                                    )
                                                    workManager.workInfoLiveData(
                                                        workInfoDownload.id, WebMapControllerBase::class.java
                                                    ).removeObserver(this)
                                                }
                                                WorkInfo.State.RUNNING -> {
                                                    // Progress is forwarded only when the worker tags it
                                                    // with cb = "Progress" and reports a positive byte
                                                    // count. The default of -100 filters out updates
                                                    // without that key.
                                                    if (value.progress.getString("cb") == "Progress") {
                                                        Timber.d("Пргресс ")
                                                        val bytesWritten: Int = value.progress
                                                            .getInt("bytesWritten", -100)
                                                        if (bytesWritten > 0) {
                                                            val totalBytes: Int =
                                                                value.progress.getInt(
                                                                    "totalBytes", 100
                                                                )
                                                            mainFragment.managerSSE.sendDownloadDataPackageProgress(
                                                                DownloadDataPackageProgress(
                                                                    Math.ceil(
                                                                        bytesWritten * 100.0 / totalBytes
                                                                    ).toInt(), originPlace
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                                WorkInfo.State.SUCCEEDED -> {
                                                    mainFragment.managerSSE.sendStatusDownloadPackage(
                                                        StatusDownloadDataPackage(
                                                            originPlace, "DOWNLOAD"
                                                        )
                                                    )
                                                    Timber.d("Success файл " + originPlace)
                                                    workManager.workInfoLiveData(
                                                        workInfoDownload.id, WebMapControllerBase::class.java
                                                    ).removeObserver(this)
                                                }
                                                else -> {}
                                            }
                                        }
                                    })
                            }
                        }
                    }
                }
                val response = WebResourceResponse("", "", null)
                response.setStatusCodeAndReasonPhrase(200, "Ok")
                return response
            } else {
                val response = WebResourceResponse("", "", null)
                response.setStatusCodeAndReasonPhrase(400, "Bad request")
                return response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val response = WebResourceResponse("", "", null)
            response.setStatusCodeAndReasonPhrase(400, "Bad request")
            return response
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and symlinks before comparing. A separator is
     * appended to the base, so "/root2/a" does not count as inside "/root". The root path itself
     * counts as inside.
     */
    private fun isInsideRoot(rootPath: String, fullPath: String): Boolean {
        val base = File(rootPath).canonicalFile.path
        val target = File(fullPath).canonicalFile.path
        return target == base || target.startsWith(base.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Builds a DataPackageLink whose source is the origin and whose target is the destination plus
     * "/" plus the origin's last segment. It passes this link to the bridge with the stored
     * map-load preference. It answers 200 once the bridge has accepted the link.
     */
    private fun receiveFile(originPlace: String?, destination: String?): WebResourceResponse? {
        // The same empty body is used for every outcome. Only the status and reason differ.
        val inputStream: InputStream = ByteArrayInputStream("".toByteArray())
        val response = WebResourceResponse("text", "utf-8", inputStream)
        try {
            if (originPlace != null && destination != null) {

                // The file name is whatever getLastStringDelimiter returns for the "/" delimiter,
                // converted to a string. The same call supplies the last part of the target path
                // below.
                val fileName = FileUtils.getLastStringDelimiter(originPlace, "/").toString()
                val dataPackage =
                    DataPackageLink(originPlace, "", null, "", null, fileName, 0, 0,
                        listOf(), 0, originPlace, null,
                        destination + "/" + FileUtils.getLastStringDelimiter(originPlace, "/"),
                        null, null, null, null)

                // Download progress and completion are the bridge's concern. This method reports
                // only whether the request was accepted.
                webMapInterface.downloadFile(
                    dataPackage,
                    SharedPreferencesHandler.getSharedMapLoadPreference()
                )

            } else {
                response.setStatusCodeAndReasonPhrase(400, "Bad request")
                return response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.d("Отвечаем  с ошибкой")
            response.setStatusCodeAndReasonPhrase(400, "Bad request")
            return response
        }

        try {
            // This point is reached only when both headers were present and downloadFile did not
            // throw.
            response.setStatusCodeAndReasonPhrase(200, "Ok")
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.d("Отвечаем  с ошибкой")
            response.setStatusCodeAndReasonPhrase(400, "Bad request")
            return response
        }
    }

}
