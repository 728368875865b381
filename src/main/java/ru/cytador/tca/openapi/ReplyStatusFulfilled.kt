/*
 * Pairs an ok flag with a list of download status entries.
 */
package ru.cytador.tca.openapi

data class ReplyStatusFulfilled(
    val ok: Boolean,
    val result: List<DownloadStatusEntry>
)
