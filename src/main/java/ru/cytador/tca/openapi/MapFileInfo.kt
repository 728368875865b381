/*
 * Immutable record describing one map file; only region and sourceUrl are optional and default to
 * null.
 */
package ru.cytador.tca.openapi

data class MapFileInfo(
    val id: String,
    val map: String,
    val region: String? = null,
    val type: String,
    val name: String,
    val minzoom: Int,
    val maxzoom: Int,
    val bounds: List<Float>,
    val sourceUrl: String? = null,
    val upload: String
)
