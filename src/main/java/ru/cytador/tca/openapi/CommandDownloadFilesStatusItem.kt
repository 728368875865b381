/*
 * Holds one string id; the item has no other fields.
 */
package ru.cytador.tca.openapi

data class CommandDownloadFilesStatusItem(
    val id: String
)
