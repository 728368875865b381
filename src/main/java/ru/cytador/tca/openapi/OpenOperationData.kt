/*
 * Carries an attribute string and an optional StorageFile, null by default.
 */
package ru.cytador.tca.openapi

data class OpenOperationData(
    val attribute: String,
    val storageFile: StorageFile? = null
)
