/*
 * Holds a typed, versioned list of package links as one immutable value.
 */
package ru.cytador.tca.openapi

data class DataPackageDownloads(
    val type: String,
    val version: String,
    val packages: List<DataPackageLink>
)
