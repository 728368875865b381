/*
 * Pairs action and type strings with a list of DownloadReply payload items.
 */
package ru.cytador.tca.openapi

data class ReplyDownloadFilesFetch (
    val action: String,
    val type: String,
    val payload: List<DownloadReply>
)
