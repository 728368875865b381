/*
 * Carries a required state and integer downloaded and downloadTotal fields per id; error defaults
 * to null.
 */
package ru.cytador.tca.openapi

data class DownloadStatusEntry(
    val id: String,
    val state: DownloadState,
    val downloaded: Int,
    val downloadTotal: Int,
    val error: DownloadError? = null
)
