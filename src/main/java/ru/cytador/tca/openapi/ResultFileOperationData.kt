/*
 * Records one file operation's path, operation type and result; all other fields are null unless
 * given.
 */
package ru.cytador.tca.openapi

/**
 * The generated equals and hashCode compare byteArray by reference, not by content.
 */
data class ResultFileOperationData(
    val path: String,
    val typeOperation: String,
    val data: String? = null,
    val attribute: String? = null,
    val result: String,
    val errorData: String? = null,
    val dataCreate: String? = null,
    val size: Long? = null,
    val byteArray: ByteArray? = null,
)
