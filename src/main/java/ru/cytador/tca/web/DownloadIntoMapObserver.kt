/*
 * Reports the final outcome of one import-into-map work item through managerSSE, pairing the
 * result with its MapFileInfo. Failed, succeeded and cancelled each send one result (ERROR,
 * SUCCESS or CANCEL) and then detach the observer. All other states are ignored and leave it
 * attached, so it keeps receiving updates until one of those three arrives.
 */
package ru.cytador.tca.web

import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import ru.cytador.tca.openapi.MapFileInfo
import ru.cytador.tca.openapi.StatusDownloadIntoMap
import timber.log.Timber

/**
 * mapFileInfo is sent back unchanged in every result so that the receiver can match it to its
 * import request.
 */
class DownloadIntoMapObserver(private val webViewInterface: WebViewInterface, private val mapFileInfo: MapFileInfo, private val workManager: WorkManager, private val workInfo: WorkInfo) : Observer<WorkInfo> {
    override fun onChanged(value: WorkInfo) {
        when (value.state) {
            State.FAILED -> {
                Timber.d("Fail файл ")
                webViewInterface.mainFragment.managerSSE.sendResultImportOperation(
                    StatusDownloadIntoMap(
                        mapFileInfo,
                        "ERROR",
                    ),
                )
                // The LiveData is looked up by workInfo.id, the item the observer was
                // registered for, not by the incoming update.
                workManager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }

            State.SUCCEEDED -> {
                Timber.d("Success файл ")
                webViewInterface.mainFragment.managerSSE.sendResultImportOperation(
                    StatusDownloadIntoMap(
                        mapFileInfo,
                        "SUCCESS",
                    ),
                )
                // After this detach, later updates for the same work item no longer reach this
                // observer.
                workManager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }

            State.CANCELLED -> {
                Timber.d("CANCELLED файл ")
                webViewInterface.mainFragment.managerSSE.sendResultImportOperation(
                    StatusDownloadIntoMap(
                        mapFileInfo,
                        "CANCEL",
                    ),
                )
                workManager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }

            else -> {
            }

        }
    }
}
