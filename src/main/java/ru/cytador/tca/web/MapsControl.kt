package ru.cytador.tca.web

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Base for map requests. mbTilesResponse returns status 501 with no body unless a subclass
 * overrides it.
 */
open class MapsControl(protected val activity: Activity) {

    protected val mTag = "WebMapController"

    /** Ответ на запрос MBTiles; в базовом классе не реализован **/
    open fun mbTilesResponse(request: WebResourceRequest): WebResourceResponse {
        return WebResourceResponse("", "", 501, "Not Implemented", null, null)
    }

}
