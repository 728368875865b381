/*
 * Groups three shapes of map settings under one sealed parent, so a `when` over MapSettings can
 * cover every case without an else branch. Each one is a data class, so equality and copy() use
 * all of its constructor fields.
 */
package ru.cytador.tca.data.webview

sealed class MapSettings {
    /**
     * Only OfflineMode, debug and MapPath are var, so only these can change in place. Any other
     * field needs copy().
     */
    data class MapConfig(
        val orientation: String,
        val Crosshover: Boolean,
        val Graticule: Boolean,
        val panel_coordinates: Boolean,
        val minimap: Boolean,
        val d3: Boolean,
        val WindowLight: Boolean,
        var OfflineMode: Boolean,
        val callsign: String,
        val zoom: Double,
        val center: List<Double>,
        val pitch: Double,
        val bearing: Double,
        var debug: Boolean,
        var MapPath: String
    ): MapSettings()

    /**
     * A smaller shape holding just orientation, window light, offline mode, debug and map path.
     */
    data class MapConfigStart(
        val Orientation: String,
        val WindowLight: Boolean,
        var OfflineMode: Boolean,
        var debug: Boolean,
        var MapPath: String
    ): MapSettings()

    /**
     * Unlike MapConfig, this has no OfflineMode and adds serverHost. Nothing checks the size of
     * center.
     */
    data class MapConfigFlavor(
        val orientation: String,
        val crosshover: Boolean,
        val graticule: Boolean,
        val panelCoordinates: Boolean,
        val minimap: Boolean,
        val d3: Boolean,
        val windowLight: Boolean,
        val callsign: String,
        val zoom: Double,
        val center: List<Double>,
        val pitch: Double,
        val bearing: Double,
        var debug: Boolean,
        var mapPath: String,
        var serverHost: String
    ): MapSettings()
}
