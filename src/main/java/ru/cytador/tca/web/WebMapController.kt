/*
 * Decides, for each request made by the map WebView, which local source answers it, testing the
 * path in a fixed order. Paths beginning with /android/ go to the router, local map-tile paths go
 * to the tile reader, and requests from the current origin are served from the in-memory web app.
 * A bundled world vector map is read from assets. Anything else is handed to the base class, and
 * returning null lets the WebView load the URL itself.
 */
package ru.cytador.tca.web

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths

import ru.cytador.tca.MainFragmentBase
import ru.cytador.tca.R
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.InMemoryWebApp

import timber.log.Timber

class WebMapController(mainFragment: MainFragmentBase) : WebMapControllerBase(mainFragment) {
	/**
	 * One tile reader per controller, built from the fragment's activity.
	 */
	private val mapsControl = MapsControlV_0_0_11(mainFragment.requireActivity())

	override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
		val encodedPath = request.url.encodedPath

		//если пришел запрос с приставкой /android/ то обрабатываем его в роутере
		if (encodedPath != null && encodedPath.startsWith("/android/")) {
			try {
				val response = routing.routingRequest(request) // вот она обработка

				// A 501 status means the router did not handle the path, so checking continues
				// with the later rules instead of returning.
				if(response.statusCode!=501)
					return response
			} catch (e: Exception) {
				// A router exception becomes a 500 response whose body is the exception text.
				return WebResourceResponse("", "", ByteArrayInputStream(e.toString().toByteArray(Charset.defaultCharset()))).also {
					it.setStatusCodeAndReasonPhrase(500, "Internal Server Error")
				}
			}
		}

		if(encodedPath != null && encodedPath.contains(Constants.getResourceString(R.string.URL_PATH_MAP_LOCAL))) {
			return mapsControl.mbTilesResponse(request)
		}

		// запросы не к серверу карт отдаем из файлов веб-приложения
		if (!(encodedPath != null && encodedPath.contains(Constants.getResourceString(R.string.URL_PATH_MAP_DVINA)))
			&& !(encodedPath != null && encodedPath.contains(Constants.getResourceString(R.string.URL_PATH_MAP_DVINA_TILE)))) {
			// Entered whenever the path is null too, and this branch always returns, so below this
			// point encodedPath is known to be non-null.
			val url = request.url.toString()

			// Requests to another origin return null so the WebView fetches them normally.
			if(!url.startsWith(mainFragment.currentOrigin))
				return null

			val assetFileResponse: WebResourceResponse?
			try {
				assetFileResponse = assetFileResponse(request)
			} catch (e: Exception) {
				e.printStackTrace()
				return super.shouldInterceptRequest(view, request)
			}

			// Not a file of the web app: the base serves /receive, /send and /test/.
			return assetFileResponse ?: super.shouldInterceptRequest(view, request)
		}

		// This only logs; tile requests continue to the query-parameter check below.
		if (encodedPath.contains(Constants.getResourceString(R.string.URL_PATH_MAP_DVINA_TILE))) {
			Timber.d("TileServer")
		}

		val typeOfMap = request.url.getQueryParameter("type")
		val dirOfMap = request.url.getQueryParameter("dir")
		val nameOfMap = request.url.getQueryParameter("name")

		// The bundled map is used only for type=v and name=world with no dir parameter; any other
		// combination goes to the base class.
		if(dirOfMap==null&&nameOfMap == "world"&&typeOfMap== "v"){
			return mapsControl.mbTilesResponseFromAssets(request)
		}

		return super.shouldInterceptRequest(view, request)
	}

	@Throws(Exception::class)
	private fun assetFileResponse(request: WebResourceRequest): WebResourceResponse? {
		// substring(1) drops the leading slash, so a bare "/" becomes an empty name and is served
		// as index.html.
		var assetFileName = convertUriToAndroidPath(request.url.encodedPath.toString()).substring(1)

		if (assetFileName.isEmpty()) {
			val url = request.url.toString()
			if(url.startsWith(mainFragment.currentOrigin)) assetFileName = "index.html"
		}

		// Removes "tca/" wherever it occurs, e.g. "tca/js/app.js" becomes "js/app.js".
		assetFileName = assetFileName.replace("tca/", "")
		// An unknown asset returns null.
		val file = InMemoryWebApp.getFileAsset(assetFileName) ?: return null

		// Rewinds the shared in-memory stream so that serving the same asset again starts from the
		// beginning.
		file.reset()

		val f: File
		try {
			// The file under rootPath is used only to guess the MIME type and to be deleted; the
			// response body comes from the in-memory stream.
			val filePath = FileUtils.rootPath + assetFileName
			f = File(filePath)
		} catch (e: Exception) {
			e.printStackTrace()
			Timber.d("Error тута - $e")
			throw Exception()
		}

		var mime: String

		try {
			// A null result fails Kotlin's non-null check on mime and ends up in the same
			// extension-based fallback as an exception.
			mime = Files.probeContentType(f.toPath())
		}catch (e: Exception){
			if(f.extension == "js") {
				mime = "application/javascript"
			}else{
				mime = "application/octet-stream"
			}
		}

		//запрос идет три раза, поэтому после отправки будем убирать лишнее
		if (isWithinRoot(assetFileName)) f.delete()

		return WebResourceResponse(mime, "utf-8", file)
	}

	/**
	 * Guards the deletion of the on-disk copy: "js/app.js" passes, while "a/../../b" normalizes to
	 * "../b" and fails, as do absolute and empty names.
	 */
	private fun isWithinRoot(relativeName: String): Boolean {
		return try {
			val normalized = Paths.get(relativeName).normalize()
			!normalized.isAbsolute && !normalized.startsWith("..") && normalized.toString().isNotEmpty()
		} catch (e: Exception) {
			false
		}
	}

	private fun convertUriToAndroidPath(uri: String): String {
		// Turns a run of backslashes into "/" and decodes only %20 to a space; other percent
		// escapes stay encoded.
		return uri.replace("\\\\\\\\\\\\\\\\", "/").replace("%20", " ")
	}
}
