/*
 * Holds a zoom range as strings together with per-zoom statistics entries.
 */
package ru.cytador.tca.util.cache.data

data class StatsData(
    val minZoom: String,
    val maxZoom: String,
    val zoomStats: List<ZoomStats>
)
