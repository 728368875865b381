/*
 * Wraps a list of StorageFile entries in a single object.
 */
package ru.cytador.tca.openapi

data class ListStorageFile(
    val listStorage: List<StorageFile>
)
