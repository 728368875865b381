/*
 * Update states, in order: metadata loading, a version check carrying both names, download
 * progress out of a total, a downloaded item's Long id, finish, or an error with an optional
 * exception.
 */
package ru.cytador.tca.update

sealed class ApkUpdateState {
    class LoadingMetadata: ApkUpdateState()

    class NoNewVersion(val currentVersionName: String, val versionName: String): ApkUpdateState()

    class HaveNewVersion(val currentVersionName: String, val versionName: String): ApkUpdateState()

    class ApkDownloadProgress(
        val progress: Int,
        val total: Int
    ) : ApkUpdateState()

    class ApkDownloaded(val id: Long): ApkUpdateState()

    class Finish: ApkUpdateState()

    class Error(
        val message: String,
        val cause: Exception? = null
    ): ApkUpdateState()
}
