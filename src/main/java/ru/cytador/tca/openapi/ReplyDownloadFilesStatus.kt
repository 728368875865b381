/*
 * Wraps a fulfilled status reply with action and type labels.
 */
package ru.cytador.tca.openapi

data class ReplyDownloadFilesStatus(
    val action: String,
    val type: String,
    val payload: ReplyStatusFulfilled
)
