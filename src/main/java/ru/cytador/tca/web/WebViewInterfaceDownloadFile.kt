/*
 * Attaches a DownloadFileObserver to each work item of a download once its work infos are
 * available.
 */
package ru.cytador.tca.web

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cytador.tca.openapi.DataPackageLink

internal suspend fun downloadFileWork(
    webViewInterface: WebViewInterface,
    workInfos: Deferred<List<WorkInfo>>,
    workManager: WorkManager,
    dataPackageLink: DataPackageLink,
) {
    // LiveData observers must be registered on the main thread, and each one here is bound to the
    // lifecycle of mainFragment.
    withContext(Dispatchers.Main) {
        val list = workInfos.await()

        for (workInfo in list) {
            // Skips items whose LiveData already has active observers, so repeated calls do not
            // stack observers that would send duplicate statuses.
            if (!workManager.workInfoLiveData(workInfo.id, DownloadFileObserver::class.java).hasActiveObservers()) {
                val downloadFileObserver = DownloadFileObserver(dataPackageLink, webViewInterface, workManager, workInfo)
                workManager.workInfoLiveData(workInfo.id, DownloadFileObserver::class.java).observe(webViewInterface.mainFragment, downloadFileObserver)
            }
        }
    }
}
