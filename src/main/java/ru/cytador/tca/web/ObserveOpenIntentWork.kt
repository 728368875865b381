/*
 * Attaches a WorkInfoObserver for the given link to each awaited work entry, bound to the main
 * fragment's lifecycle.
 */
package ru.cytador.tca.web

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Deferred
import ru.cytador.tca.openapi.DataPackageLink

/**
 * Without a dispatcher switch, callers must already be on the main thread, since LiveData.observe
 * rejects other threads.
 */
suspend fun observeOpenIntentWork(deferred: Deferred<List<WorkInfo>>, manager: WorkManager, webViewInterface: WebViewInterface, link: DataPackageLink) {
    val list = deferred.await()

    list.forEach {
        if (!manager.workInfoLiveData(it.id, WorkInfoObserver::class.java).hasActiveObservers()) {
            manager.workInfoLiveData(it.id, WorkInfoObserver::class.java)
                .observe(webViewInterface.mainFragment, WorkInfoObserver(link, webViewInterface, manager, it))
        }
    }

}
