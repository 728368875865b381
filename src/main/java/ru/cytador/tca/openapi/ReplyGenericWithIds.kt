/*
 * Pairs action and type labels with one DownloadReply payload.
 */
package ru.cytador.tca.openapi

data class ReplyGenericWithIds (
    val action: String,
    val type: String,
    val payload: DownloadReply
)
