/*
 * Wraps a list of path strings in a single immutable value.
 */
package ru.cytador.tca.openapi

data class DataPackageDownloadsPath(
    val paths: List<String>
)
