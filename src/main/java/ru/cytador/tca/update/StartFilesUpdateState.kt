/*
 * States for fetching start files: metadata loading and success, download progress out of a total,
 * one file downloaded and keyed by its upload id, files moved, or an error with an optional
 * exception.
 */
package ru.cytador.tca.update

sealed class StartFilesUpdateState {
    class LoadingMetadata: StartFilesUpdateState()

    class SuccessMetaData: StartFilesUpdateState()

    class StartFilesDownloadProgress(
        val progress: Int,
        val total: Int
    ) : StartFilesUpdateState()

    class StartFileDownloaded(val uploadId: String): StartFilesUpdateState()

    class StartFilesMoved: StartFilesUpdateState()

    class Error(
        val message: String,
        val cause: Exception? = null
    ): StartFilesUpdateState()
}
