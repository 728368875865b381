/*
 * Awaits a deferred list of work entries and attaches a DownloadIntoMapObserver to each entry's
 * LiveData, tied to the main fragment's lifecycle.
 */
package ru.cytador.tca.web

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cytador.tca.openapi.MapFileInfo

suspend fun downloadIntoMapMain(deferred: Deferred<List<WorkInfo>>, manager: WorkManager, webViewInterface: WebViewInterface, info: MapFileInfo) =
    withContext(Dispatchers.Main) {

        val list = deferred.await()


        list.forEach {
            if (!manager.workInfoLiveData(it.id, DownloadIntoMapObserver::class.java).hasActiveObservers()) {
                manager.workInfoLiveData(it.id, DownloadIntoMapObserver::class.java)
                    .observe(webViewInterface.mainFragment, DownloadIntoMapObserver(webViewInterface, info, manager, it))
            }
        }
}
