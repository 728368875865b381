/*
 * Turns WorkManager state changes for one data package download into status and progress events
 * sent through managerSSE. Failed, succeeded and cancelled each send one status and then remove
 * this observer from the LiveData looked up by the same work id and class that downloadFileWork
 * registers it under. Enqueued and blocked only log and keep the observer attached. A successful
 * download is reported only after an optional hash check that runs on the IO dispatcher.
 */
package ru.cytador.tca.web

import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.cytador.tca.openapi.DataPackageLink
import ru.cytador.tca.openapi.DownloadDataPackageProgress
import ru.cytador.tca.openapi.StatusDownloadDataPackage
import timber.log.Timber

/**
 * workInfo is the item this observer was registered for, and its id, not that of the incoming
 * update, selects the LiveData it detaches from.
 */
class DownloadFileObserver(
    private val dataPackageLink: DataPackageLink,
    private val webViewInterface: WebViewInterface,
    private val workManager: WorkManager,
    private val workInfo: WorkInfo,
) : Observer<WorkInfo> {
    override fun onChanged(value: WorkInfo) {
        when (value.state) {
            State.ENQUEUED -> {
                Timber.d("ENQUEUED файл ${dataPackageLink.id}")
            }

            State.FAILED -> {
                Timber.d("Fail файл ${dataPackageLink.id}")
                webViewInterface.mainFragment.managerSSE.sendStatusDownloadPackage(
                    StatusDownloadDataPackage(
                        dataPackageLink.id,
                        "ERROR_DOWNLOAD",
                    ),
                )
                workManager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }

            State.SUCCEEDED -> {
                Timber.d("Success файл ${dataPackageLink.id}")

                try {
                    // The hash check runs in a coroutine on the lifecycle scope, so the
                    // removeObserver call below runs straight after launch and does not wait for
                    // the check or the status it sends.
                    webViewInterface.lifecycleCoroutineScope.launch(Dispatchers.IO) {
                        // With no hash list, or an empty one, the package is reported as
                        // downloaded without a check; otherwise only the first hash entry is
                        // compared against the upload.
                        if (dataPackageLink.hash.isNullOrEmpty() ||
                            webViewInterface.checkHash(dataPackageLink.upload, dataPackageLink.hash[0].value)
                        ) {
                            webViewInterface.mainFragment.managerSSE.sendStatusDownloadPackage(
                                StatusDownloadDataPackage(
                                    dataPackageLink.id,
                                    "DOWNLOAD",
                                ),
                            )
                        } else {
                            webViewInterface.mainFragment.managerSSE.sendStatusDownloadPackage(
                                StatusDownloadDataPackage(
                                    dataPackageLink.id,
                                    "ERROR_HASH",
                                ),
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                workManager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }

            State.BLOCKED -> {
                Timber.d("BLOCKED файл ${dataPackageLink.id}")
            }

            State.CANCELLED -> {
                Timber.d("CANCELLED файл ${dataPackageLink.id}")
                webViewInterface.mainFragment.managerSSE.sendStatusDownloadPackage(
                    StatusDownloadDataPackage(
                        dataPackageLink.id,
                        "CANCEL_DOWNLOAD",
                    ),
                )
                workManager.workInfoLiveData(workInfo.id, javaClass).removeObserver(this)
            }

            State.RUNNING -> {
                // Only progress data tagged "Progress" under "cb" is reported; other running
                // updates are ignored.
                if (value.progress.getString("cb") == "Progress") {
                    val currentBytes = value.progress.getLong("bytesWritten", -100)
                    // A missing bytesWritten value falls back to -100, and that or a zero count
                    // skips the report.
                    if (currentBytes > 0) {
                        val totalBytes = value.progress.getLong("totalBytes", 100)
                        // The percentage is rounded up, so 1500 of 4000 bytes gives 37.5 and is
                        // sent as 38; if totalBytes is missing, its default of 100 makes the byte
                        // count itself the percentage.
                        val progress = ceil(currentBytes.toDouble() * 100 / totalBytes).toInt()
                        webViewInterface.mainFragment.managerSSE.sendDownloadDataPackageProgress(
                            DownloadDataPackageProgress(
                                progress,
                                dataPackageLink.id,
                            ),
                        )
                    }
                }
            }

            else -> {}
        }
    }
}
