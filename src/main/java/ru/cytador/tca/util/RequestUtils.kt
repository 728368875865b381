/*
 * Turns the query string of a WebView resource request into the typed parameter records of
 * RequestParametersData, one converter per request kind. Each converter reads the URL's query
 * parameters by fixed names and passes them through as strings, except where it converts them
 * itself. convertRequestTileParameters takes the x/y/z string array that the map converters
 * collect and parses it into integer tile coordinates, adding a row counted from the opposite
 * edge.
 */
package ru.cytador.tca.util

import android.webkit.WebResourceRequest
import kotlin.math.pow

object RequestUtils {

    /**
     * Only the first value of each repeated x, y and z parameter is kept; if one of them is
     * absent, getQueryParameters returns an empty list and [0] throws.
     */
    fun convertRequestMap(request: WebResourceRequest): RequestParametersData.RequestMaps = RequestParametersData.RequestMaps(
        request.url.getQueryParameter("type"),
        request.url.getQueryParameter("dir"),
        request.url.getQueryParameter("name"),
        arrayOf(
            request.url.getQueryParameters("x")[0],
            request.url.getQueryParameters("y")[0],
            request.url.getQueryParameters("z")[0]))

    fun convertRequestMapDem(request: WebResourceRequest): RequestParametersData.RequestDem = RequestParametersData.RequestDem(
        request.url.getQueryParameter("type"),
        arrayOf(
            request.url.getQueryParameters("x")[0],
            request.url.getQueryParameters("y")[0],
            request.url.getQueryParameters("z")[0]))


    fun convertRequestMapAlt(request: WebResourceRequest): RequestParametersData.RequestOnePoint = RequestParametersData.RequestOnePoint(
        request.url.getQueryParameter("type"),
        request.url.getQueryParameter("lat")!!.toDouble(),
        request.url.getQueryParameter("lon")!!.toDouble(),
        )

    /**
     * The ll parameter is passed on as one unparsed string and must be present, or `!!` throws.
     */
    fun convertRequestMapAltS(request: WebResourceRequest): RequestParametersData.RequestMultiplyPoint = RequestParametersData.RequestMultiplyPoint(
        request.url.getQueryParameter("type"),
        request.url.getQueryParameter("ll")!!,
    )

    fun convertRequestChoice(request: WebResourceRequest): RequestParametersData.RequestChoice = RequestParametersData.RequestChoice(
        request.url.getQueryParameter("type"),
        request.url.getQueryParameter("config"),
        request.url.getQueryParameter("style"),
        request.url.getQueryParameter("icon"),
        request.url.getQueryParameter("font"),
    )

    fun convertRequestIcon(request: WebResourceRequest): RequestParametersData.RequestIcon = RequestParametersData.RequestIcon(
        request.url.getQueryParameter("icon"),
    )

    fun convertRequestFont(request: WebResourceRequest): RequestParametersData.RequestFont = RequestParametersData.RequestFont(
        request.url.getQueryParameter("font"),
        request.url.getQueryParameter("range"),
    )

    /**
     * A null entry becomes the text "null" through toString(), so toInt() throws for it as it does
     * for any non-integer text.
     */
    fun convertRequestTileParameters(xyz: Array<out String?>): TileParameters {
        val x = xyz[0].toString().toInt()
        val y = xyz[1].toString().toInt()
        val z = xyz[2].toString().toInt()
        // Row index counted from the other edge of the tile grid (2^z - y - 1)
        val maxYRowTile = 2.0.pow(z) - y - 1
        // For z = 3 and y = 2 the value is 8 - 2 - 1 = 5.0, so row is "5.0" (it keeps the Double's
        // decimal part) and yr is 5.
        return TileParameters(x, y, z, row = maxYRowTile.toString(), yr = maxYRowTile.toInt())
    }

}
