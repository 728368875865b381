/*
 * Holds a fetch's id, src and dest; method and downloadTotal default to null when omitted.
 */
package ru.cytador.tca.openapi

data class DownloadFetchItem(
    val id: String,
    val src: String,
    val dest: String,
    val method: HTTPMethod? = null,
    val downloadTotal: Int? = null
)
