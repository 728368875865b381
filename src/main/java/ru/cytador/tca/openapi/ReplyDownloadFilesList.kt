/*
 * Wraps a list of download items with action and type labels.
 */
package ru.cytador.tca.openapi

data class ReplyDownloadFilesList(
    val action: String,
    val type: String,
    val payload: List<DownloadListItem>
)
