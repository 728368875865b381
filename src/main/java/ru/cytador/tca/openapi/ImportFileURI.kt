/*
 * Wraps one URI, kept as a plain string rather than a Uri.
 */
package ru.cytador.tca.openapi

data class ImportFileURI(
    val uri: String
)
