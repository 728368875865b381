/*
 * Outcomes a download flow can emit: a progress value, success, or an error message with optional
 * cause.
 */
package ru.cytador.tca.util.downloads

sealed class DownloadResult {
    data class Progress(val
                        progress: Int
    ) : DownloadResult()
    object Success : DownloadResult()
    data class Error(
        val message: String,
        val cause: Exception? = null
    ) : DownloadResult()
}
