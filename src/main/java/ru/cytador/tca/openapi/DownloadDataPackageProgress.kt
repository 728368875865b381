/*
 * Immutable pairing of an integer percent with a string id, compared by value.
 */
package ru.cytador.tca.openapi

data class DownloadDataPackageProgress(
    val percent: Int,
    val id: String
)
