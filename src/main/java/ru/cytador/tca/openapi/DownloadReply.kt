/*
 * Pairs an ok flag with an id; error defaults to null unless supplied.
 */
package ru.cytador.tca.openapi

data class DownloadReply(
    val ok: Boolean,
    val id: String,
    val error: ErrorEntry? = null
)
