/*
 * Routes requests that the WebView intercepts to native handlers, chosen by URL path.
 * routingRequest normalises the path and wraps the request into a WebViewRequest through
 * getRequestBody. It then dispatches on the path to a handle function, passing that data and the
 * shared WebViewInterface, and returns that function's WebResourceResponse unchanged. The
 * "/events" path instead builds a long-lived server-sent-events stream that managerSSE feeds. Any
 * path without a match gets an empty response with status 501.
 */
package ru.cytador.tca.openapi

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import ru.cytador.tca.data.requestww.WebViewRequest
import ru.cytador.tca.util.CustomInputStream
import ru.cytador.tca.web.WebViewInterface

/**
 * Keeps the WebViewInterface that every handler receives and through which "/events" reaches the
 * SSE manager on the main fragment.
 */
class Routing(private val webViewInterface: WebViewInterface) {
    @Throws(IOException::class)
    fun routingRequest(request: WebResourceRequest): WebResourceResponse {
        // The case-insensitive replace removes every occurrence of "/android", not just a leading
        // one: "/android/readFile" and "/ANDROID/readFile" both become "/readFile". Because
        // encodedPath keeps percent-escapes, an escaped path will not match any case. The !!
        // throws NullPointerException when the URI has no path.
        val path = request.url.encodedPath!!.replace("/android", "", true)
        // The request data is built once, before dispatch, so every branch gets the same
        // WebViewRequest.
        val requestData = getRequestBody(request)
        when (path) {
            "/changeScreenBrightness" -> {
                // Every route has the same shape: a literal path string and a handle function that
                // takes (WebViewRequest, WebViewInterface) and returns WebResourceResponse. To add
                // a route, add one case of this form.
                return handleChangeScreenBrightness(requestData, webViewInterface)
            }

            "/getImageExifData" -> {
                return handleGetImageExifData(requestData, webViewInterface)
            }

            "/closeFile" -> {
                return handleCloseFile(requestData, webViewInterface)
            }

            "/setOrientationApp" -> {
                return handleSetOrientationApp(requestData, webViewInterface)
            }

            "/archiveFile" -> {
                return handleArchiveFile(requestData, webViewInterface)
            }

            "/deleteFile" -> {
                return handleDeleteFile(requestData, webViewInterface)
            }

            "/writeFile" -> {
                return handleWriteFile(requestData, webViewInterface)
            }

            "/readFile" -> {
                return handleReadFile(requestData, webViewInterface)
            }

            "/appendFile" -> {
                return handleAppendFile(requestData, webViewInterface)
            }

            "/readDir" -> {
                return handleReadDir(requestData, webViewInterface)
            }

            "/openDisplaySettings" -> {
                return handleOpenDisplaySettings(requestData, webViewInterface)
            }

            "/moveFolder" -> {
                return handleMoveFolder(requestData, webViewInterface)
            }

            "/openFile" -> {
                return handleOpenFile(requestData, webViewInterface)
            }

            "/openFileIntent" -> {
                return handleOpenFileIntent(requestData, webViewInterface)
            }

            "/getKpoFolder" -> {
                return handleGetKpoFolder(requestData, webViewInterface)
            }

            "/killApp" -> {
                return handleKillApp(requestData, webViewInterface)
            }

            "/hideApp" -> {
                return handleHideApp(requestData, webViewInterface)
            }

            "/sentIntentFile" -> {
                return handleSentIntentFile(requestData, webViewInterface)
            }

            "/importGallery" -> {
                return handleImportGallery(requestData, webViewInterface)
            }

            "/importVideoGallery" -> {
                return handleImportVideoGallery(requestData, webViewInterface)
            }

            "/downloadIntoMap" -> {
                return handleDownloadIntoMap(requestData, webViewInterface)
            }

            "/getAllLinkDataPackage" -> {
                return handleGetAllLinkDataPackage(requestData, webViewInterface)
            }

            "/downloadDataPackage" -> {
                return handleDownloadDataPackage(requestData, webViewInterface)
            }

            "/deleteDataPackage" -> {
                return handleDeleteDataPackage(requestData, webViewInterface)
            }

            "/importChooseApp" -> {
                return handleImportChooseApp(requestData, webViewInterface)
            }

            "/importFile" -> {
                return handleImportFile(requestData, webViewInterface)
            }

            "/getStatusStorage" -> {
                return handleGetStatusStorage(requestData, webViewInterface)
            }

            "/createNotificationChannel" -> {
                return handleCreateNotificationChannel(requestData, webViewInterface)
            }

            "/readNotificationChannel" -> {
                return handleReadNotificationChannel(requestData, webViewInterface)
            }

            "/deleteNotificationChannel" -> {
                return handleDeleteNotificationChannel(requestData, webViewInterface)
            }

            "/openSettingsNotificationChannel" -> {
                return handleOpenSettingsNotificationChannel(requestData, webViewInterface)
            }

            "/postNotification" -> {
                return handlePostNotification(requestData, webViewInterface)
            }

            "/downloadsFilesList" -> {
                return handleDownloadsFilesList(requestData, webViewInterface)
            }

            "/downloadsFilesClose" -> {
                return handleDownloadsFilesClose(requestData, webViewInterface)
            }

            "/downloadsFilesCancel" -> {
                return handleDownloadsFilesCancel(requestData, webViewInterface)
            }

            "/downloadsFilesFetch" -> {
                return handleDownloadsFilesFetch(requestData, webViewInterface)
            }

            "/downloadsFilesStatus" -> {
                return handleDownloadsFilesStatus(requestData, webViewInterface)
            }

            "/sendSMS" -> {
                return handleSendSMS(requestData, webViewInterface)
            }

            "/getAllSMS" -> {
                return handleGetAllSMS(requestData, webViewInterface)
            }

            "/getAllNewSMS" -> {
                return handleGetAllNewSMS(requestData, webViewInterface)
            }

            "/getAppInformation" -> {
                return handleGetAppInformation(requestData, webViewInterface)
            }

            "/externalOpen" -> {
                return handleExternalOpen(requestData, webViewInterface)
            }

            "/emitWithAckConnection" -> {
                return handleEmitWithAckConnection(requestData, webViewInterface)
            }

            "/emitConnection" -> {
                return handleEmitConnection(requestData, webViewInterface)
            }

            "/closeConnection" -> {
                return handleCloseConnection(requestData, webViewInterface)
            }

            "/createConnection" -> {
                return handleCreateConnection(requestData, webViewInterface)
            }

            "/dataFileFromURI" -> {
                return handleDataFileFromURI(requestData, webViewInterface)
            }

            "/getAllLocation" -> {
                return handleGetAllLocation(requestData, webViewInterface)
            }

            "/getContactBook" -> {
                return handleGetContactBook(requestData, webViewInterface)
            }

            "/deleteAllLocation" -> {
                return handleDeleteAllLocation(requestData, webViewInterface)
            }

            "/getMapSettings" -> {
                return handleGetMapSettings(requestData, webViewInterface)
            }

            "/setMapSettings" -> {
                return handleSetMapSettings(requestData, webViewInterface)
            }

            "/changeLoadMapPath" -> {
                return handleChangeLoadMapPath(requestData, webViewInterface)
            }

            "/getIntervalGeoLocation" -> {
                return handleGetIntervalGeoLocation(requestData, webViewInterface)
            }

            "/moveFileFromServer" -> {
                return handleMoveFileFromServer(requestData, webViewInterface)

            }
            "/getIntervalGpxFile" -> {
                return handleGetIntervalGpxFile(requestData, webViewInterface)
            }
            "/readAllStorageFile" -> {
                return handleReadAllStorageFile(requestData, webViewInterface)
            }

            "/readStorageFile" -> {
                return handleReadStorageFile(requestData, webViewInterface)
            }

            "/setScreenMode" -> {
                return handleSetScreenMode(requestData, webViewInterface)
            }
            "/events" -> {
                //устанавливаем CustomInputStream для получения данных
                val eventStream = CustomInputStream(1024 * 1024 * 4)
                // The stream must be set on managerSSE before getData is called, and the same
                // object is later returned as the response body, so both sides share one stream.
                // The capacity argument works out to 4 MiB (1024 * 1024 * 4 = 4194304).
                webViewInterface.mainFragment.managerSSE.setCustomInputStream(eventStream)

                webViewInterface.mainFragment.managerSSE.getData()

                // keep-alive and no-cache tell the client to hold the connection open and not to
                // cache the event stream.
                val responseHeaders = HashMap<String, String>()
                responseHeaders["Connection"] = "keep-alive"
                responseHeaders["Cache-Control"] = "no-cache"

                // The text/event-stream MIME type is what a page-side EventSource expects for
                // server-sent events.
                val response = WebResourceResponse("text/event-stream", "utf-8", eventStream)
                response.responseHeaders = responseHeaders

                return response
            }

            "/version" -> {
                return handleVersion(requestData, webViewInterface)
            }
        }

        // This fallback is reached only when no case matched. It returns an empty body, because
        // every branch above returns its own response.
        val inputStream = ByteArrayInputStream("".toByteArray())

        val response = WebResourceResponse("text", "utf-8", inputStream)
        // Status 501 marks the path as not implemented; the reason phrase is sent exactly as
        // given.
        response.setStatusCodeAndReasonPhrase(501, "Success")

        return response
    }

    /**
     * WebResourceRequest exposes no request body, so the payload travels in the "body" query
     * parameter. getQueryParameter decodes it, so "?body=%7B%7D" arrives as "{}". A missing
     * parameter becomes an empty string, so handlers never receive null. The other fields copy the
     * full URL, method, headers and the main-frame, redirect and gesture flags, tag the request
     * "FETCH", and leave two string fields empty.
     */
    private fun getRequestBody(request: WebResourceRequest): WebViewRequest {
        val body = request.url.getQueryParameter("body") ?: ""

        return WebViewRequest(
            "FETCH",
            request.url.toString(),
            request.method,
            body,
            request.requestHeaders,
            "",
            "",
            request.isForMainFrame,
            request.isRedirect,
            request.hasGesture()
        )
    }


}
