/*
 * Holds a typeData flag, a Long size and an optional StorageFile.
 */
package ru.cytador.tca.openapi

data class ReadOperationData(
    val typeData: Boolean,
    val size: Long,
    val storageFile: StorageFile? = null
)
