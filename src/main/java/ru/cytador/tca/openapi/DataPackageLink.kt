/*
 * Describes one downloadable package: id, name, size, download and upload must be given, and every
 * other field defaults to null.
 */
package ru.cytador.tca.openapi

data class DataPackageLink(
    val id: String,
    val map: String? = null,
    val region: String? = null,
    val type: String? = null,
    val sourceUrl: String? = null,
    val name: String,
    val minzoom: Int? = null,
    val maxzoom: Int? = null,
    val bounds: List<Float>? = null,
    val size: Long,
    val download: String,
    val hash: List<FileHash>? = null,
    val upload: String,
    val tiles: Any? = null,
    val base: List<String>? = null,
    val style: String? = null,
    val maps: List<DataPackageLink>? = null
)
