package ru.cytador.tca.web

import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Deferred
import ru.cytador.tca.openapi.DataPackageLink

/**
 * The caller must already be on the main thread, because LiveData.observe requires it.
 */
suspend fun observeOpenIntentWork(deferred: Deferred<List<WorkInfo>>, manager: WorkManager, wvi: WebViewInterface, link: DataPackageLink) {
    val list = deferred.await()

    list.forEach { it ->
        if (!manager.workInfoLiveData(it.id, WorkInfoObserver::class.java).hasActiveObservers()) {
            manager.workInfoLiveData(it.id, WorkInfoObserver::class.java)
                .observe(wvi.mainFragment as LifecycleOwner, WorkInfoObserver(link, wvi, manager, it))
        }
    }

}
