/*
 * Deletes downloaded data package files named by relative paths under the map-load folder kept in
 * shared preferences, and sends one status event per path: deleted, not found or delete error.
 * Each path is first resolved canonically, and one that escapes the folder throws, which routes it
 * to the error status.
 */
package ru.cytador.tca.web

import java.io.File
import ru.cytador.tca.openapi.DataPackageDownloadsPath
import ru.cytador.tca.openapi.StatusDownloadDataPackage
import ru.cytador.tca.util.SharedPreferencesHandler
import timber.log.Timber

internal suspend fun WebViewInterface.deleteDataPackage(dataPackageDownloadsPath: DataPackageDownloadsPath) {
    try {
        val pathTo: String = SharedPreferencesHandler.getSharedMapLoadPreference()
        Timber.d(pathTo)
        val paths: List<String?> = dataPackageDownloadsPath.paths
        for (p in paths) {
            try {
                val pathPackage = "$pathTo/$p"
                val file = File(pathPackage)
                if (!isInsideFolder(File("$pathTo/"), file)) {
                    throw IllegalArgumentException("Path is outside of the package folder: $p")
                }
                if (file.exists()) {
                    file.delete()
                    mainFragment.managerSSE.sendStatusDownloadPackage(StatusDownloadDataPackage(p!!, "DELETE_PACKAGE"))
                } else {
                    mainFragment.managerSSE.sendStatusDownloadPackage(StatusDownloadDataPackage(p!!, "NOT_FOUND_PACKAGE"))
                }
            } catch (e: Exception) {
                mainFragment.managerSSE.sendStatusDownloadPackage(StatusDownloadDataPackage(p!!, "ERR0R_DELETE_PACKAGE"))
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
    }
}

private fun isInsideFolder(base: File, file: File): Boolean {
    // The trailing separator keeps a sibling such as /maps2/x from matching the base /maps, and
    // canonical paths resolve .. segments and symlinks before the comparison.
    val basePath = base.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
    return file.canonicalPath.startsWith(basePath)
}
