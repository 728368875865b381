/*
 * Immutable bundle of map display and connection settings; every property is nullable and defaults
 * to null, so any subset can be built.
 */
package ru.cytador.tca.openapi

/**
 * Generated copy() can change one setting while keeping the rest.
 */
data class MapSettings(
    val orientation: String? = null,
    val crosshover: Boolean? = null,
    val graticule: Boolean? = null,
    val panelCoordinates: Boolean? = null,
    val minimap: Boolean? = null,
    val d3: Boolean? = null,
    val windowLight: Boolean? = null,
    val offlineMode: Boolean? = null,
    val callsign: String? = null,
    val zoom: Double? = null,
    val center: List<Double>? = null,
    val pitch: Double? = null,
    val bearing: Double? = null,
    val debug: Boolean? = null,
    val mapPath: String? = null,
    val serverHost: String? = null
)
