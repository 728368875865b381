package ru.cytador.tca.web

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cytador.tca.openapi.DataPackageLink

/**
 * Attaches a DownloadFileObserver only to work items that have none yet, so repeated calls do not
 * send duplicate statuses. It runs on Main because LiveData.observe must be called on the main
 * thread.
 */
internal suspend fun downloadFileWork(
    webViewInterface: WebViewInterface,
    f: Deferred<List<WorkInfo>>,
    workManager: WorkManager,
    dataPackageLink: DataPackageLink,
) {
    withContext(Dispatchers.Main) {
        val list = f.await()

        for (workInfo in list) {
            if (!workManager.getWorkInfoByIdLiveData(workInfo.id).hasActiveObservers()) {
                val statusPerfObserver = DownloadFileObserver(dataPackageLink, webViewInterface, workManager, workInfo)
                workManager.getWorkInfoByIdLiveData(workInfo.id).observe(webViewInterface.mainFragment, statusPerfObserver)
            }
        }
    }
}
