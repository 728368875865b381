/*
 * Passes every download whose metadata equals a payload entry to clearDb with false; the download
 * list is fetched again for each entry.
 */
package ru.cytador.tca.web

import com.ketch.Ketch
import ru.cytador.tca.openapi.CommandWithIdsBase

suspend fun closeDownloadsByMeta(base: CommandWithIdsBase, ketch: Ketch) {
    base.payload.forEach { metaData ->

        val downloads = ketch.getAllDownloads()
        downloads.filter { download -> download.metaData == metaData }.forEach {
            ketch.clearDb(it.id, false)
        }

    }
}
