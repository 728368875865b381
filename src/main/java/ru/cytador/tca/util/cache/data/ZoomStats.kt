/*
 * One zoom level's minimum and maximum x and y bounds, all kept as strings.
 */
package ru.cytador.tca.util.cache.data

data class ZoomStats(
    val zoom: String,
    val minx: String,
    val maxx: String,
    val miny: String,
    val maxy: String
)
