/*
 * Groups a list of DownloadStatusEntry records under string action and type fields.
 */
package ru.cytador.tca.openapi

data class DownloadStatus(
    val action: String,
    val type: String,
    val payload: List<DownloadStatusEntry>
)
