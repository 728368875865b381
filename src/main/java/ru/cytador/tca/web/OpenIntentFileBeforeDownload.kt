/*
 * Runs observeOpenIntentWork on the main dispatcher with the given work list, work manager, web
 * interface and link.
 */
package ru.cytador.tca.web

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cytador.tca.openapi.DataPackageLink

suspend fun openIntentFileBeforeDownload(
    workInfos: Deferred<List<WorkInfo>>,
    workManager: WorkManager,
    webViewInterface: WebViewInterface,
    link: DataPackageLink
) {
    // The caller suspends until the observer call returns, then resumes on its own dispatcher.
    withContext(Dispatchers.Main) {
        observeOpenIntentWork(workInfos, workManager, webViewInterface, link)
    }
}
