/*
 * Cancels every download whose metadata equals one of the payload entries; an empty payload
 * cancels nothing.
 */
package ru.cytador.tca.web

import com.ketch.Ketch
import ru.cytador.tca.openapi.CommandWithIdsBase

suspend fun cancelDownloadsByMeta(base: CommandWithIdsBase, ketch: Ketch) {
    base.payload.forEach { metaData ->

        val downloads = ketch.getAllDownloads()
        downloads.filter { download -> download.metaData == metaData }.forEach {
            ketch.cancel(it.id)
        }

    }
}
