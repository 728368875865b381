/*
 * A string error code with an optional message that may be null.
 */
package ru.cytador.tca.openapi

data class DownloadError(
    val code: String,
    val message: String?
)
