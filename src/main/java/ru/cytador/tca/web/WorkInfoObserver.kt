/*
 * Watches one work request's state and, when it succeeds, asks the main fragment to open the
 * downloaded file for the linked data package. Enqueued, running and blocked states only log or do
 * nothing; succeeded, failed and cancelled states detach the observer so it stops receiving
 * updates.
 */
package ru.cytador.tca.web

import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ru.cytador.tca.openapi.DataPackageLink
import ru.cytador.tca.openapi.OpenFile
import ru.cytador.tca.util.SharedPreferencesHandler
import timber.log.Timber

class WorkInfoObserver(
    val dataPackageLink: DataPackageLink,
    val webViewInterface: WebViewInterface,
    val manager: WorkManager,
    val workInfo: WorkInfo,
) : Observer<WorkInfo> {
    override fun onChanged(value: WorkInfo) {
        when(value.state){
            WorkInfo.State.ENQUEUED -> {
                Timber.d("ENQUEUED файл ${dataPackageLink.id}")
            }
            WorkInfo.State.RUNNING -> {

            }
            WorkInfo.State.SUCCEEDED -> {
                Timber.d("Success файл ${dataPackageLink.id}")
                try {
                    Timber.d("Можно интентить")
                    // The path is the map-load preference plus "/download" plus upload, so "/maps"
                    // and "/a.zip" give "/maps/download/a.zip"; any exception is printed and
                    // swallowed so the removal below still runs.
                    webViewInterface.mainFragment.openFileIntent(
                        OpenFile(
                            SharedPreferencesHandler.sharedMapLoadPreference + "/download" + dataPackageLink.upload
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // javaClass is WorkInfoObserver::class.java, the same key used when the observer
                // was attached, and the id comes from the constructor's workInfo rather than from
                // value.
                manager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }
            WorkInfo.State.FAILED -> {
                Timber.d("Fail файл ${dataPackageLink.id}")
                manager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }
            WorkInfo.State.BLOCKED -> {
                Timber.d("BLOCKED файл ${dataPackageLink.id}")
            }
            WorkInfo.State.CANCELLED -> {
                Timber.d("CANCELLED файл ${dataPackageLink.id}")
                manager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }
        }
    }
}
