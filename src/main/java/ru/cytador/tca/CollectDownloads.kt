/*
 * Collects each download list that Ketch emits into handleDownloadUpdates, one call per emitted
 * list.
 */
package ru.cytador.tca

import com.ketch.Ketch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

private suspend fun MainFragmentBase.collectDownloads(ketch: Ketch) {
    // flowOn moves only the upstream observation to IO, and collect still runs in the caller's
    // coroutine context.
    ketch.observeDownloads()
        .flowOn(Dispatchers.IO)
        .collect { downloadModelList ->
            handleDownloadUpdates(downloadModelList)
        }
}
