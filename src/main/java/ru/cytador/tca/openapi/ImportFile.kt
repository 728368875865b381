package ru.cytador.tca.openapi

/**
 * A file picked for import, as the page receives it; status is SUCCESS or ERROR.
 */
data class ImportFile(
    val name: String,
    val path: String,
    val type: String,
    val uri: String,
    val status: String
)
