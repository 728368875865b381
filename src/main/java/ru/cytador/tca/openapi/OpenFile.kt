/*
 * Names a file by path, with an optional uri and DataPackageLink.
 */
package ru.cytador.tca.openapi

data class OpenFile(
    val path: String,
    val uri: String? = null,
    val link: DataPackageLink? = null
)
