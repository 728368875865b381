/*
 * Streams a zip from the app's assets one entry at a time and writes each entry under the cache
 * directory, creating folders as needed. Each entry lands at the path it names, relative to the
 * target folder. A file already at that path is overwritten, because outputStream truncates it.
 */
package ru.cytador.tca.repository

import android.app.Application
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Files the app ships in its assets.
 */
class FileRepository(private val application: Application) {

    /**
     * Unzips assets/<assetZipName> into cacheDir/unzipped/<unzipFolderName>.
     */
    fun unzipAssetZip(assetZipName: String, unzipFolderName: String) {
        // Example: unzipFolderName "map" gives cacheDir/unzipped/map as the root for every entry.
        val target = File(application.cacheDir, "unzipped/$unzipFolderName")
        ZipInputStream(application.assets.open(assetZipName)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val file = File(target, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parents are made first, since a file entry may come before its folder entry
                    // or have no folder entry at all.
                    file.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, so each file gets only its own
                    // bytes.
                    file.outputStream().use { zis.copyTo(it) }
                }
                entry = zis.nextEntry
            }
        }
    }
}
