/*
 * Describes one stored file; every field defaults to null, so StorageFile() is valid and readers
 * must null-check each property.
 */
package ru.cytador.tca.openapi

data class StorageFile(
    val path: String? = null,
    val type: String? = null,
    val metaData: String? = null,
    val size: Long? = null,
    val absolutePath: String? = null,
    val dataCreate: String? = null,
    val lastModif: String? = null
)
