/*
 * Groups a Boolean flag, a string payload, an optional StorageFile and optional bytes; equals
 * compares the ByteArray by reference.
 */
package ru.cytador.tca.openapi

data class WriteAppendOperationData(
    val typeData: Boolean,
    val data: String,
    val storageFile: StorageFile? = null,
    val byteArray: ByteArray? = null
)
