/*
 * Only id is required; src, dest and state default to null when omitted.
 */
package ru.cytador.tca.openapi

data class DownloadListItem(
    val id: String,
    val src: String? = null,
    val dest: String? = null,
    val state: DownloadState? = null
)
