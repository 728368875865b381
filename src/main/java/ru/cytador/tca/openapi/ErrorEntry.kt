/*
 * Pairs a string id with a string reason; DownloadReply holds one as its optional error.
 */
package ru.cytador.tca.openapi

data class ErrorEntry(
    val id: String,
    val reason: String
)
