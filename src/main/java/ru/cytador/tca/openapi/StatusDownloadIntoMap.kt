/*
 * Pairs a map file's info with the status of its download.
 */
package ru.cytador.tca.openapi

data class StatusDownloadIntoMap(
    val map: MapFileInfo,
    val status: String,
)
