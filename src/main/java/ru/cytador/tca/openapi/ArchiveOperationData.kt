package ru.cytador.tca.openapi

/**
 * type true zips storageFile into path; false unzips it into the folder path.
 */
data class ArchiveOperationData(
    val type: Boolean,
    val path: String,
    val storageFile: StorageFile? = null
)
