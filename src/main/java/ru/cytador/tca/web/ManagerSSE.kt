/*
 * Forwards device data and operation results to a WebHookRouting built around a CustomInputStream,
 * turning each payload into JSON with Gson. getData starts one collector per app flow, and these
 * run while the lifecycle owner is at least STARTED. Location, battery and SMS values are sent as
 * they arrive, while azimuth values are only cached and pushed on a fixed timer. The
 * workInputStream flag is shared by all collectors: it is set when a stream is supplied or the
 * WebView attaches, and cleared on detach or when a collector's send throws. It gates only the
 * flow collectors, not the send* methods. Until setCustomInputStream is called, webHookRouting is
 * null and every send is skipped.
 */
package ru.cytador.tca.web

import android.view.View
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.Gson
import java.io.IOException
import kotlin.jvm.Throws
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cytador.tca.TcaApp
import ru.cytador.tca.data.device.CompassData
import ru.cytador.tca.openapi.ConnectionEvent
import ru.cytador.tca.openapi.OnAny
import ru.cytador.tca.openapi.DownloadDataPackageProgress
import ru.cytador.tca.openapi.DownloadStatus
import ru.cytador.tca.openapi.ImportFile
import ru.cytador.tca.openapi.ResultFileOperationData
import ru.cytador.tca.openapi.StatusDownloadDataPackage
import ru.cytador.tca.openapi.StatusDownloadIntoMap
import ru.cytador.tca.openapi.StatusMove
import ru.cytador.tca.openapi.WebHookRouting
import ru.cytador.tca.util.ConvertLocationToMyLocation
import ru.cytador.tca.util.CustomInputStream
import timber.log.Timber

/**
 * lifecycleOwner scopes the collectors started by getData, and webView's attach state switches
 * flow-based sending on and off.
 */
class ManagerSSE(private val lifecycleOwner: LifecycleOwner, val app: TcaApp, private val webView: WebView) {
    private var webHookRouting: WebHookRouting? = null
    /**
     * Read by the flow collectors before each send, and written by the attach listener,
     * setCustomInputStream and the collectors' catch blocks.
     */
    var workInputStream = false
    private val mTag = "ManagerSSE"
    private var customInputStream: CustomInputStream? = null
    // -999 means no azimuth has been received yet
    private var lastAzimuth: Float = -999f

    private val webViewStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            workInputStream = true
            Timber.d("onViewAttachedToWindow")
        }

        override fun onViewDetachedFromWindow(v: View) {
            workInputStream = false
            Timber.d("onViewDetachedFromWindow")
        }
    }

    init {
        webView.addOnAttachStateChangeListener(webViewStateListener)
    }

    fun setCustomInputStream(customInputStream: CustomInputStream) {
        this.customInputStream = customInputStream
        workInputStream = true
        // Each call replaces the routing object, so later sends go to the newest stream.
        webHookRouting = WebHookRouting(customInputStream)
    }

    fun getData() {
        lifecycleOwner.lifecycleScope.launch {
            // Collectors are cancelled when the owner drops below STARTED and relaunched when it
            // returns. Each getData call launches another full set.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    app.flowLocation.collect { location ->
                        val gson = Gson()
                        try {
                            if (workInputStream) {

                                webHookRouting?.let {
                                    val dataLoc = gson.toJson(ConvertLocationToMyLocation.convert(location))
                                    it.locationWebHook(dataLoc)
                                }
                            }
                        } catch (e: Exception) {
                            // A failed send turns off every flow-based send until the view
                            // reattaches or setCustomInputStream runs again.
                            workInputStream = false
                        }
                    }
                }
                launch {
                    app.flowBatteryData.collect { battery ->
                        val gson = Gson()
                        try {
                            if (workInputStream) {
                                webHookRouting?.let {
                                    val dataBatt = gson.toJson(battery)
                                    it.batteryWebHook(dataBatt)
                                }
                            }
                        } catch (e: Exception) {
                            workInputStream = false
                        }
                    }
                }

                launch {
                    app.flowAzimuth.collect { azimuth ->
                        lastAzimuth = azimuth
                    }
                }

                launch {
                    while (true) {
                        // Only the newest cached value is sent per tick: if three azimuth readings
                        // arrive within 3 s, just the last one is sent.
                        delay(3000)
                        if (lastAzimuth != -999f) {
                            try {
                                if (workInputStream) {
                                    synchronized(lastAzimuth) {
                                        webHookRouting?.azimuthWebHook(
                                                Gson().toJson(CompassData(lastAzimuth))
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                // Unlike the other collectors, a failure here is only printed and
                                // the flag stays set, so the loop retries on the next tick.
                                e.printStackTrace()
                            }
                        }
                    }
                }
                launch {
                    app.flowSmsMessage.collect { smsMessage ->
                        Timber.d("Пришла смс статус")
                        val gson = Gson()
                        try {
                            if (workInputStream) {
                                webHookRouting?.let {
                                    it.receiverSmsWebHook(gson.toJson(smsMessage))
                                }
                            }
                        } catch (e: Exception) {
                            workInputStream = false
                        }
                    }
                }
                launch {
                    app.flowSmsStatus.collect { smsStatus ->
                        Timber.d("Отправили статус")
                        val gson = Gson()
                        try {
                            if (workInputStream) {
                                webHookRouting?.let {
                                    it.sensStatusSmsWebHook(gson.toJson(smsStatus))
                                }
                            }
                        } catch (e: Exception) {
                            workInputStream = false
                        }
                    }
                }
            }
        }
    }

    /**
     * The send* methods skip the workInputStream check and send whenever a routing object exists.
     * Exceptions from the hook reach the caller except where a method catches them itself.
     */
    fun sendStatusDownloadPackage(statusDownloadDataPackage: StatusDownloadDataPackage) {
        Timber.d(Gson().toJson(statusDownloadDataPackage))
        webHookRouting?.let {
            it.downloadDataPackageStatusWebHook(Gson().toJson(statusDownloadDataPackage))
        }
    }


    fun sendConnectionEvent(connectionEvent: ConnectionEvent) {
        webHookRouting?.connectionWebHook(Gson().toJson(connectionEvent))
    }

    fun sendOnAnyConnection(onAny: OnAny) {
        webHookRouting?.onAnyConnectionWebHook(Gson().toJson(onAny))
    }

    /**
     * The annotation only declares IOException for Java callers; nothing in this method catches
     * it.
     */
    @Throws(IOException::class)
    fun sendStatusMoveOperation(statusMove: StatusMove) {
        Timber.d(Gson().toJson(statusMove))
        webHookRouting?.let {
            it.statusMoveOperationWebHook(Gson().toJson(statusMove))
        }
    }

    /**
     * Failures are printed and swallowed, so callers never see an exception from this send.
     */
    fun sendResultFileOperation(resultFileOperationData: ResultFileOperationData) {
        try {
            webHookRouting?.let {
                it.resultFileOperationWebHook(Gson().toJson(resultFileOperationData))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendDownloadDataPackageProgress(downloadDataPackageProgress: DownloadDataPackageProgress) {
        webHookRouting?.let {
            it.downloadDataPackageProgressWebHook(Gson().toJson(downloadDataPackageProgress))
        }
    }

    /**
     * Like sendResultFileOperation, this swallows failures after printing them.
     */
    fun pressButtonBack() {
        try {
            webHookRouting?.pressOnBackButtonWebHook("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendResultImportOperation(importFile: ImportFile) {
        Timber.d(Gson().toJson(importFile))
        webHookRouting?.let {
            it.resultImportFileWebHook(Gson().toJson(importFile))
        }
    }

    /**
     * This overload is chosen by argument type; despite sharing the name with the ImportFile
     * version, it routes to the download-into-map hook.
     */
    fun sendResultImportOperation(statusDownloadIntoMap: StatusDownloadIntoMap) {
        Timber.d(Gson().toJson(statusDownloadIntoMap))
        webHookRouting?.let {
            it.resultDownloadIntoMapWebHook(Gson().toJson(statusDownloadIntoMap))
        }
    }

    fun sendDownloadStatus(downloadStatus: DownloadStatus) {
        Timber.d(Gson().toJson(downloadStatus))
        webHookRouting?.let {
            it.downloadFilesStatusWebHook(Gson().toJson(downloadStatus))
        }
    }
}
