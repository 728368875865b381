package ru.cytador.tca.web

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.ExifInterface
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.guava.asDeferred
import org.json.JSONArray
import org.json.JSONObject
import ru.cytador.tca.MainFragmentBase
import ru.cytador.tca.TcaApp
import ru.cytador.tca.data.requestww.RecordedRequest
import ru.cytador.tca.data.requestww.WebViewRequestType
import ru.cytador.tca.data.webview.MapSettings
import ru.cytador.tca.database.MbTilesDataBase
import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import ru.cytador.tca.openapi.EmitWithAckResult
import ru.cytador.tca.openapi.OnAny
import ru.cytador.tca.openapi.DownloadListItem
import ru.cytador.tca.openapi.DownloadReply
import ru.cytador.tca.openapi.ReplyDownloadFilesFetch
import ru.cytador.tca.openapi.ReplyDownloadFilesList
import ru.cytador.tca.openapi.ReplyDownloadFilesStatus
import ru.cytador.tca.openapi.ReplyGenericWithIds
import ru.cytador.tca.openapi.ReplyStatusFulfilled
import ru.cytador.tca.openapi.ArchiveOperationData
import ru.cytador.tca.openapi.BrightnessData
import ru.cytador.tca.openapi.CommandDownloadFilesFetch
import ru.cytador.tca.openapi.CommandDownloadFilesStatus
import ru.cytador.tca.openapi.CommandWithIdsBase
import ru.cytador.tca.openapi.Connect
import ru.cytador.tca.openapi.ConnectionEvent
import ru.cytador.tca.openapi.DataLight
import ru.cytador.tca.openapi.DataOpenAPI
import ru.cytador.tca.openapi.DataPackageDownloads
import ru.cytador.tca.openapi.DataPackageDownloadsPath
import ru.cytador.tca.openapi.DataPackageLink
import ru.cytador.tca.openapi.DataSMS
import ru.cytador.tca.openapi.Emit
import ru.cytador.tca.openapi.ExternalIntentRequest
import ru.cytador.tca.openapi.ImageExif
import ru.cytador.tca.openapi.ImageExifData
import ru.cytador.tca.openapi.ImportFileURI
import ru.cytador.tca.openapi.InfoOpenAPI
import ru.cytador.tca.openapi.IntervalDate
import ru.cytador.tca.openapi.KpoPathData
import ru.cytador.tca.openapi.MapFileInfo
import ru.cytador.tca.openapi.ModeWebView
import ru.cytador.tca.openapi.NotificationBuildData
import ru.cytador.tca.openapi.NotificationChannelInfo
import ru.cytador.tca.openapi.OpenFile
import ru.cytador.tca.openapi.OpenOperationData
import ru.cytador.tca.openapi.OrientationSettings
import ru.cytador.tca.openapi.ReadOperationData
import ru.cytador.tca.openapi.ResponseConnect
import ru.cytador.tca.openapi.StatusStorage
import ru.cytador.tca.openapi.StorageFile
import ru.cytador.tca.openapi.WriteAppendOperationData
import ru.cytador.tca.util.AppInformationUtil
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.filesoperation.MoveHandler
import ru.cytador.tca.worker.CacheWorker
import ru.cytador.tca.worker.DownloadWorker
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.io.PipedOutputStream
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Date
import java.util.Locale

/**
 * Веб интерфейс
 */
class WebViewInterface(val mainFragment: MainFragmentBase) {
    companion object {
        private const val MULTIPART_FORM_BOUNDARY = "----WebKitFormBoundaryU7CgQs9WnqlZYKs6"

        private var mimeType = "application/pdf"

        /**
         * Создать JS код, получающий данные blob url в формате base64
         *
         * @param blobUrl blob url
         * @param mimeType mime тип изображения в виде строки
         * @return строка с JavaScript кодом
         */
        fun getBase64StringFromBlobUrl(blobUrl: String, mimeType: String): String {
            this.mimeType = mimeType
            if (blobUrl.startsWith("blob")) {
                return "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '$blobUrl', true);" +
                        "xhr.setRequestHeader('Content-type','$mimeType');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobPdf = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobPdf);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();"
            }
            return "javascript: console.log('It is not a Blob URL');"
        }
    }

    private var mRecvMessagesJob: Job? = null
    private val mTag = "WebMapInterface"

    private var tid = 0

    private var mCallsign = ""

    private val recordedRequestsMap = HashMap<String, RecordedRequest>()

    // Socket.IO connections of the page, by their uuid
    private val connections = ConcurrentHashMap<UUID, Socket>()

    // Менеджер корутин
    internal var lifecycleCoroutineScope: LifecycleCoroutineScope = mainFragment.lifecycleScope


    /**
     * Установить хост для веб-приложения
     */
    @JavascriptInterface
    fun setWebappHost() {
        // JavaScript calls arrive on the bridge thread; the dialog belongs to the UI thread.
        mainFragment.requireActivity().runOnUiThread { mainFragment.showSetHostDialog() }
    }

    /**
     * Получить информацию о текущей версии приложения
     *
     * @return версия приложения в виде строки
     */
    @JavascriptInterface
    fun getAppInformation(): String {
        return Gson().toJson(AppInformationUtil.getAppInformation(mainFragment.requireActivity().applicationContext))
    }

    /**
     * Нажатие кнопки свернуть приложение
     */

    @JavascriptInterface
    fun buttonHome() {
        minimizeApp()
    }

    /**
     * Функция обратного вызова от веб интерфейса
     * ПРиизошла инициализация глобальных методов
     */
    @JavascriptInterface
    fun globalMethodsInitialized() {
        Timber.d("Global INIT")
        mainFragment.updateGlobalFlag()
    }

    /**
     * Открыть настройки экрана
     */
    @JavascriptInterface
    fun openDisplaySettings() {
        val intent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
        mainFragment.requireActivity().startActivity(intent)
    }

    /**
     *  Сворачивание приложение
     */
    @JavascriptInterface
    fun appClose() {
        minimizeApp()
    }

    /**
     * Сворачивание приложения
     */
    private fun minimizeApp() {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mainFragment.requireActivity().startActivity(home)
    }

    /**
     * Убийство приложение
     */
    @JavascriptInterface
    fun appTerminate() {
        Timber.d("Kill")
        mainFragment.killApplication()
    }

    /**
     * Получить новые СМС
     */
    @JavascriptInterface
    fun getNewSMS() {
        Timber.d("СМС НОВЫХ ЗАПРОС")
        mainFragment.getNewSMS()
    }

    /**
     * Установить настройки карт
     */
    @JavascriptInterface
    fun setMapSettings(mapSettings: String) {
        Timber.d("Set" + mapSettings)
        SharedPreferencesHandler.setMapPreference(mapSettings)
        val mapConfig = Gson().fromJson(SharedPreferencesHandler.getMapPreference(), MapSettings.MapConfigFlavor::class.java)
        Timber.d(mapConfig.toString())
    }

    /**
     * Получить настройки карт
     *
     * @return строка с настройками карт
     */
    @JavascriptInterface
    fun getMapSettings(): String {
        val mapPreference = SharedPreferencesHandler.getMapPreference()
        Timber.d("Get" + mapPreference)
        return mapPreference.toString()
    }

    /**
     * Установка ориентации приложения
     *
     * @param orientation строка ориентеции
     */
    @JavascriptInterface
    fun appSetOrientation(orientation: String) {
        Timber.d("orientation SSSS $orientation")
        if(orientation == "vertical"){
            mainFragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
         }
        if(orientation == "horizontal"){
            mainFragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Удалить все точки GPS
     */
    @JavascriptInterface
    fun deleteGPS() {
        mainFragment.deleteGPS()
    }



    @JavascriptInterface
    fun getContactList(): String {
        mainFragment.sendContactBook()
        return ""
    }
    /**
     * Получить Blob в base64 формате
     *
     * @param base64Data бинарные данные
     */
    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        convertBase64StringToPdfAndStoreIt(base64Data)
    }

    /**
     * Сохранить файл из данных Blob
     *
     * @param base64PDf бинарные данные файла
     */
    private fun convertBase64StringToPdfAndStoreIt(base64PDf: String) {
        FileUtils.saveFileFromBase64(base64PDf, "application/pdf", "pdf")
        Toast.makeText(mainFragment.requireActivity().baseContext, "FILE DOWNLOADED!", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun callsign(cs: String) {
        mCallsign = cs
    }

    @JavascriptInterface
    fun getContactsList(): String {
        return Gson().toJson(mainFragment.contactList())
    }

    @JavascriptInterface
    fun recordFetch(url: String, method: String, body: String, headers: String, trace: String) {
        val headersAsMap = getHeadersAsMap(headers)
        addRecordedRequest(RecordedRequest(WebViewRequestType.FETCH, url, method, body, headersAsMap, trace, null))
    }

    private fun addRecordedRequest(recordedRequest: RecordedRequest) {
        synchronized(recordedRequestsMap) {
            recordedRequestsMap.put(recordedRequest.url, recordedRequest)
        }
    }

    /**
     * Поиск запроса по Url в списке записанных запросов
     *  @param url запроса
     * @return Объект RecordedRequest Со всей информацией
     */
    fun findRecordedRequestForUrl(url: String): RecordedRequest? {
        synchronized(recordedRequestsMap) {
            return recordedRequestsMap[url]
        }
    }

    private fun getHeadersAsMap(headersString: String): Map<String, String> {
        val headersObj = JSONObject(headersString)
        val retVal: MutableMap<String, String> = HashMap<String, String>()
        for (key in headersObj.keys()) {
            val k = key.lowercase(Locale.getDefault())
            val v = headersObj.getString(key)
            retVal.put(k, v)
        }
        return retVal
    }

    private fun getUrlEncodedFormBody(formParameterJsonArray: JSONArray): String {
        val builder = StringBuilder()
        for (i in 0 until formParameterJsonArray.length()) {
            val formParameterJsonObject = formParameterJsonArray[i] as JSONObject
            val key = formParameterJsonObject.getString("name")
            val value = URLEncoder.encode(formParameterJsonObject.getString("value"), "UTF-8")
            if (i != 0) {
                builder.append("&")
            }
            builder.append(key)
            builder.append("=")
            builder.append(value)
        }
        return builder.toString()
    }

    private fun getMultiPartFormBody(formParameterJsonArray: JSONArray): String {
        val builder = StringBuilder()
        for (i in 0 until formParameterJsonArray.length()) {
            val formParameterJsonObject = formParameterJsonArray[i] as JSONObject
            val key = formParameterJsonObject.getString("name")
            val value = formParameterJsonObject.getString("value")
            builder.append(
                "--" + MULTIPART_FORM_BOUNDARY + "\n"
            )
            builder.append("Content-Disposition: form-data; name=\"" + key + "\"")
            builder.append("\n\n")
            builder.append(value)
            builder.append("\n")
        }
        builder.append("--$MULTIPART_FORM_BOUNDARY--")
        return builder.toString()
    }

    private fun getPlainTextFormBody(formParameterJsonArray: JSONArray): String {
        val builder = StringBuilder()
        for (i in 0 until formParameterJsonArray.length()) {
            val formParameterJsonObject = formParameterJsonArray[i] as JSONObject
            val key = formParameterJsonObject.getString("name")
            val value = formParameterJsonObject.getString("value")
            if (i != 0) {
                builder.append("\n")
            }
            builder.append(key)
            builder.append("=")
            builder.append(value)
        }
        return builder.toString()
    }

    fun getNextTid(): String {
        return tid++.toString()
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Едитор данных от API
     */
    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     * @param connection команда полученная от веба
     */
    fun createConnection(connection: Connect, outputStream: OutputStream) {
        val uuid = UUID.randomUUID()
        val socket = IO.socket(connection.url)
        val send = { code: String, args: Array<Any?> ->
            mainFragment.managerSSE.sendConnectionEvent(ConnectionEvent(uuid, code, args.firstOrNull()?.toString()))
        }
        socket.on(Socket.EVENT_CONNECT) { send("connect", it) }
        socket.on(Socket.EVENT_DISCONNECT) { send("disconnect", it) }
        socket.on(Socket.EVENT_CONNECT_ERROR) { send("error", it) }
        socket.onAnyIncoming { args ->
            mainFragment.managerSSE.sendOnAnyConnection(OnAny(uuid, args[0].toString(), args.drop(1).joinToString(",")))
        }
        connections[uuid] = socket
        socket.connect()
        sendResponseToWeb(outputStream, Gson().toJson(ResponseConnect(uuid, "OPEN", connection.url)))
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     * @param emit команда полученная от веба
     */
    fun emitWithAckConnection(emit: Emit, outputStream: OutputStream) {
        connections.getValue(emit.uuid).emit(emit.ev, arrayOf(emit.data)) { args ->
            sendResponseToWeb(outputStream, Gson().toJson(EmitWithAckResult(args.joinToString(","))))
        }
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     * @param emit команда полученная от веба
     */
    fun emitConnection(emit: Emit, outputStream: OutputStream) {
        connections.getValue(emit.uuid).emit(emit.ev, emit.data)
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     * @param message команда полученная от веба
     */
    fun sendMessage(message: ConnectionEvent, outputStream: OutputStream) {
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     * @param connection команда полученная от веба
     */
    fun closeConnection(connection: ResponseConnect, outputStream: OutputStream) {
        connections.remove(connection.uuid)?.disconnect()
        sendResponseToWeb(outputStream, Gson().toJson(ResponseConnect(connection.uuid, "CLOSED")))
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getBatteryData(outputStream: OutputStream) {
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getAzimuth(outputStream: OutputStream) {
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getAllPoints(outputStream: OutputStream) {
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Едитор данных от API
     */
    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun hideApp(outputStream: OutputStream) {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mainFragment.requireActivity().startActivity(home)
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun killApp(outputStream: OutputStream) {
        val manager = WorkManager.getInstance(mainFragment.requireContext())
        manager.cancelAllWork()
        mainFragment.killApplication()
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun changeLoadMapPath(outputStream: OutputStream) {
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param dataSMS данные отправляемого СМС
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun sendSMS(dataSMS: DataSMS, outputStream: OutputStream) {
        mainFragment.sendSms(dataSMS)
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param dataLight режим экрана
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun setScreenMode(dataLight: DataLight, outputStream: OutputStream) {
        mainFragment.screenFlag = dataLight.light!!
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param mapSettings структура настроек карт, передаваемая из веб интерфейса в приложение
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun setMapSettings(mapSettings: ru.cytador.tca.openapi.MapSettings, outputStream: OutputStream) {
        SharedPreferencesHandler.setMapPreference(Gson().toJson(mapSettings))
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getMapSettings(outputStream: OutputStream) {
        val mapPreference = SharedPreferencesHandler.getMapPreference()
        Timber.d("Get" + mapPreference)
        sendResponseToWeb(outputStream, mapPreference)
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param orientationSettings
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun setOrientationApp(orientationSettings: OrientationSettings, outputStream: OutputStream) {
        if (orientationSettings.orientation == true) {
            mainFragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            mainFragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    @JavascriptInterface
    fun getAllLocation(outputStream: OutputStream) {
        mainFragment.loadAllGPS(outputStream)
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun deleteAllLocation(outputStream: OutputStream) {
        mainFragment.deleteGPS()
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun setModeWebView(mode: ModeWebView, outputStream: OutputStream) {
        outputStream.close()
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getContactBook(outputStream: OutputStream) {
        sendResponseToWeb(outputStream, mainFragment.getContactBook())
    }

    /**
     * Функция взаимодействия с основным фрагментом
     * JS вариант возврата взаимодействия операций
     *
     * @param flag значение для смены режима
     */
    @JavascriptInterface
    fun setWindow(flag: Boolean) {
        if (flag) {
            synchronized(mainFragment.screenFlag) {
                mainFragment.screenFlag = true
            }
        } else {
            synchronized(mainFragment.screenFlag) {
                mainFragment.screenFlag = false
            }
        }
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getAllSMS(outputStream: OutputStream) {
        sendResponseToWeb(outputStream, mainFragment.getAllSMS())
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getAllNewSMS(outputStream: OutputStream) {
        sendResponseToWeb(outputStream, mainFragment.getNewSMS())
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun getAppInformation(outputStream: OutputStream) {
        sendResponseToWeb(
            outputStream, Gson().toJson(
                AppInformationUtil.getAppInformation(
                    mainFragment.requireActivity().applicationContext
                )
            )
        )
    }

    /**
     * Функция взаимодействия с основным фрагментом
     *
     * @param outputStream поток ввода/вывода ответов из интерфейса веба
     */
    fun version(outputStream: OutputStream) {
        val info = InfoOpenAPI()
        sendResponseToWeb(outputStream, Gson().toJson(DataOpenAPI(info.TITLE, info.VERSION, info.VERSION)))
    }

    /**
     * Отправка ответа в веб операции
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     * @param data - строка с данными из нативной части
     */
    private fun sendResponseToWeb(outputStream: OutputStream, data: String) {
        lifecycleCoroutineScope.launch {
            ru.cytador.tca.web.sendResponseToWeb(outputStream, data)
        }
    }

    /**
     * Получения списка всех файлов в родительской папки на основе списка DataPackageLink
     *
     * @param dataPackageLink структура файла информации о файле со статусом
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun downloadDataPackage(dataPackageLink: DataPackageLink, outputStream: OutputStream) {
        val root = SharedPreferencesHandler.getSharedMapLoadPreference()
        downloadFile(dataPackageLink, root)
        outputStream.close()
    }

    /**
     * Проверка архивных файлов на целостность
     *
     * @param upload имя файла
     * @param hash значение хеша
     * @return флаг  ошибки хеша
     */
    internal fun checkHash(upload: String, hash: String): Boolean {
        return try {
            val fileHashMd5 = md5(File(SharedPreferencesHandler.getSharedMapLoadPreference() + upload))
            fileHashMd5 == hash
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Получить значение хеша
     *
     * @param file имя файла
     * @return хеш файла
     */
    private fun md5(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        val fis = FileInputStream(file)
        val dataBytes = ByteArray(1024 * 1024 * 4)
        var nread = fis.read(dataBytes)
        while (nread != -1) {
            md.update(dataBytes, 0, nread)
            nread = fis.read(dataBytes)
        }
        fis.close()
        val mdbytes = md.digest()
        val sb = StringBuilder(2 * mdbytes.size)
        for (i in mdbytes.indices) {
            sb.append(String.format("%02x", mdbytes[i]))
        }
        return sb.toString()
    }

    /**
     * Получения информации о скачанных картах
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun getAllLinkDataPackage(outputStream: OutputStream) {
        mainFragment.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val dirPathLoadFinal = SharedPreferencesHandler.getSharedMapLoadPreference()
                val dir = File(dirPathLoadFinal)
                val lists = arrayListOf<File>()
                FileUtils.findFilesByType(dir, ".map", lists)
                val dataList = arrayListOf<DataPackageLink>()
                lists.forEach {
                    val nameBase = it.toRelativeString(File(dirPathLoadFinal))
                    var pos = listOf<Float>()
                    if (it.path.startsWith(File(dir, "s/custom").path)) {
                        val mapDataBase = MbTilesDataBase(it.path)
                        pos = mapDataBase.getFromMetaDataFromDataBase("bounds")?.let { bounds ->
                            val values = bounds.split(",").map { it.trim().toFloat() }
                            listOf(values[3], values[1], values[2], values[0])
                        } ?: listOf()
                    }
                    dataList.add(
                        DataPackageLink(
                            getMapId(it) ?: (it.name + "_no_id"),
                            "", "", "", "", "", 0, 0, pos, 0, "", arrayListOf(), nameBase, null, null, null
                        )
                    )
                }
                val dataPackageDownload = DataPackageDownloads("maps", "0.0.1", dataList)
                sendResponseToWeb(outputStream, Gson().toJson(dataPackageDownload))
            } catch (e: Exception) {
                sendResponseToWeb(
                    outputStream,
                    """{${'\n'}  "error": "$e"${'\n'}}"""
                )
            }
        }
    }

    /**
     * Удаление пакета данных на основе переданного Path из веб интерфейса
     *
     * @param dataPackageDownloadsPath информация о пакете
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun deleteDataPackage(dataPackageDownloadsPath: DataPackageDownloadsPath, outputStream: OutputStream) {
        mainFragment.lifecycleScope.launch(Dispatchers.IO) {
            this@WebViewInterface.deleteDataPackage(dataPackageDownloadsPath)
        }
        outputStream.close()
    }

    /**
     * Получить id карты
     *
     * @param file файл
     * @return id карты
     */
    private fun getMapId(file: File): String? {
        val mapDataBase = MbTilesDataBase(file.absolutePath)
        return mapDataBase.getFromMetaDataFromDataBase("id")
    }

    /**
     * Создание канала Уведомления
     *
     * @param notificationChannel структура в виде строки
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun createNotificationChannel(notificationChannel: NotificationChannelInfo, outputStream: OutputStream) {
        mainFragment.getManagerNotification().createNotificationChannel(notificationChannel)
        outputStream.close()
    }

    /**
     * Удаление канала Уведомления
     *
     * @param notificationChannel структура в виде строки
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun deleteNotificationChannel(notificationChannel: NotificationChannelInfo, outputStream: OutputStream) {
        mainFragment.getManagerNotification().deleteNotificationChannel(notificationChannel)
        outputStream.close()
    }

    /**
     * Получение канала Уведомления
     *
     * @param notificationChannel структура в виде строки
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun readNotificationChannel(notificationChannel: NotificationChannelInfo, outputStream: OutputStream) {
        sendResponseToWeb(
            outputStream,
            mainFragment.getManagerNotification().readNotificationChannel(notificationChannel)
        )
    }

    /**
     * Открыть настройки канала Уведомления
     *
     * @param notificationChannel структура в виде строки
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun openSettingsNotificationChannel(notificationChannel: NotificationChannelInfo, outputStream: OutputStream) {
        mainFragment.getManagerNotification().openNotificationChannel(notificationChannel)
        outputStream.close()
    }

    /**
     * Отправка Уведомления
     *
     * @param notificationBuilderData структура в виде строки
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun postNotification(notificationBuilderData: NotificationBuildData, outputStream: OutputStream) {
        mainFragment.getManagerNotification().postNotification(notificationBuilderData)
        outputStream.close()
    }

    /**
     * Изменения яркости экрана на определенны процент от 0 до 100
     *
     * @param screenBrightnessValue
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun changeScreenBrightness(screenBrightnessValue: BrightnessData, outputStream: OutputStream) {
        if (screenBrightnessValue.value < -1) {
            outputStream.close()
            return
        }
        lifecycleCoroutineScope.launch(Dispatchers.Main) {
            val window = mainFragment.requireActivity().window
            val layoutParams = mainFragment.requireActivity().window.attributes
            Timber.d("Начинаем менять светлоту ")
            layoutParams.screenBrightness = screenBrightnessValue.value.toFloat() / 100
            window.attributes = layoutParams
        }
        outputStream.close()
    }

    /**
     * Перейти в настройки отбражения
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun openDisplaySettings(outputStream: OutputStream) {
        mainFragment.requireActivity().startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
        outputStream.close()
    }

    //Файловый менеджер ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Получить статус файловой системы
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun getStatusStorage(outputStream: OutputStream) {
        try {
            if (FileUtils.getStorageDirectories(mainFragment.requireContext())!!.size == 1) {
                sendResponseToWeb(
                    outputStream, Gson().toJson(
                        StatusStorage(
                            SharedPreferencesHandler.getSharedSdLoad(),
                            false, "",
                            FileUtils.getFolderSize(SharedPreferencesHandler.getSharedSdLoad()),
                            0L,
                            0L
                        )
                    )
                )
            } else {
                val size = FileUtils.getTotalAvailableSizeStorage(
                    FileUtils.getStorageDirectorySD(mainFragment.requireContext())
                )
                sendResponseToWeb(
                    outputStream, Gson().toJson(
                        StatusStorage(
                            SharedPreferencesHandler.getSharedSdLoad(),
                            true,
                            FileUtils.getStorageDirectorySD(mainFragment.requireContext()),
                            FileUtils.getFolderSize(SharedPreferencesHandler.getSharedSdLoad()),
                            size.first,
                            size.second
                        )
                    )
                )
            }
        } catch (e: Exception) {
            sendResponseToWeb(
                outputStream, Gson().toJson(
                    StatusStorage(
                        "",
                        false,
                        "",
                        0L,
                        0L,
                        0L
                    )
                )
            )
            e.printStackTrace()
        }
    }

    /**
     * Переместить текущую папку в другое место
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun moveFolder(outputStream: OutputStream) {
        MoveHandler(mainFragment, outputStream, lifecycleCoroutineScope).getStatusMoveOperation()
    }

    /**
     * Открыть файл
     *
     * @param operationData структура файла или директории с доп информацией
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun openFile(operationData: OpenOperationData, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val result = mainFragment.managerFileHandler.open(
                OpenOperationData(
                    operationData.attribute,
                    StorageFile(
                        operationData.storageFile!!.path,
                        operationData.storageFile.type ?: "",
                        operationData.storageFile.metaData ?: "",
                        operationData.storageFile.size ?: 0L,
                        operationData.storageFile.absolutePath ?: "",
                        null,
                        null
                    )
                )
            )
            sendResponseToWeb(
                outputStream,
                Gson().toJson(result)
            )
        }
    }

    /**
     * Чтение из файла определенной структуры данных
     *
     * @param operationData структура файла или директории с доп информаций
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun readFile(operationData: ReadOperationData, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val result = mainFragment.managerFileHandler.read(
                ReadOperationData(
                    operationData.typeData,
                    operationData.size,
                    StorageFile(
                        operationData.storageFile!!.path, null, null, null, null, null, null
                    )
                )
            )
            sendResponseToWeb(
                outputStream,
                Gson().toJson(result)
            )
        }
    }

    /**
     * Запись в файл
     *
     * @param operationData структура файла или директории с доп информацией и записываемыми данными
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun writeFile(operationData: WriteAppendOperationData, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val result = mainFragment.managerFileHandler.write(
                WriteAppendOperationData(
                    operationData.typeData,
                    operationData.data,
                    StorageFile(
                        operationData.storageFile!!.path, null, null, null, null, null, null
                    ),
                    operationData.byteArray
                )
            )
            sendResponseToWeb(
                outputStream,
                Gson().toJson(result)
            )
        }
    }

    /**
     * Добавление к файлу данных
     *
     * @param operationData структура файла или директории с доп информацией и записываемыми данными
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun appendFile(operationData: WriteAppendOperationData, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val result = mainFragment.managerFileHandler.append(
                WriteAppendOperationData(
                    operationData.typeData,
                    operationData.data,
                    StorageFile(operationData.storageFile!!.path, null, null, null, null, null, null),
                    operationData.byteArray
                )
            )
            sendResponseToWeb(
                outputStream,
                Gson().toJson(result)
            )
        }
    }

    /**
     * Закрыть файл
     *
     * @param storageFile структура файла или директории с минимальной информацией
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun closeFile(storageFile: StorageFile, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val result = mainFragment.managerFileHandler.close(
                StorageFile(storageFile.path, null, null, null, null, null, null)
            )
            sendResponseToWeb(
                outputStream,
                Gson().toJson(result)
            )
        }
    }

    /**
     * Удалить файл или папку
     *
     * @param storageFile структура файла или директории с минимальной информацией
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun deleteFile(storageFile: StorageFile, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val result = mainFragment.managerFileHandler.delete(
                StorageFile(storageFile.path, null, null, null, null, null, null)
            )
            sendResponseToWeb(
                outputStream,
                Gson().toJson(result)
            )
        }
    }

    /**
     * Операция к файлу или папке
     *
     * @param operationData структура файла или директории с доп информаций
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun archiveFile(operationData: ArchiveOperationData, outputStream: OutputStream) {
        mainFragment.managerFileHandler.archive(
            ArchiveOperationData(
                operationData.type,
                operationData.path,
                StorageFile(operationData.storageFile!!.path, null, null, null, null, null, null)
            )
        )
        outputStream.close()
    }

    /**
     * Чтение инфы о файле
     *
     * @param storageFile структура файла или директории с минимальной информацией
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun readStorageFile(storageFile: StorageFile, outputStream: OutputStream) {
        mainFragment.managerFileHandler.readStorageFile(
            StorageFile(storageFile.path, null, null, null, null, null, null)
        )
        outputStream.close()
    }

    /**
     * Чтение инфы о файлах
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun readAllStorageFile(outputStream: OutputStream) {
        mainFragment.managerFileHandler.readStorageFileAll()
        outputStream.close()
    }

    /**
     * Чтение структуры папки
     *
     * @param storageFile структура файла или директории с минимальной информацией
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun readDir(storageFile: StorageFile, outputStream: OutputStream) {
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val response = mainFragment.managerFileHandler.readDir(
                StorageFile(storageFile.path, null, null, null, null, null, null)
            )

            sendResponseToWeb(outputStream, Gson().toJson(response))
        }
    }

    /**
     * Отправить структуру файла на открытие в внешнее приложение
     *
     * @param storageFile структура файла или директории с минимальной информацией
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun sentIntentFile(storageFile: StorageFile, outputStream: OutputStream) {
        mainFragment.managerFileHandler.sentIntentFile(
            StorageFile(storageFile.path, null, null, null, null, null, null)
        )
        outputStream.close()
    }

    /**
     * Получения пути до папки Киберкарты
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun getKpoFolder(outputStream: OutputStream) {
        sendResponseToWeb(
            outputStream, Gson().toJson(
                KpoPathData(
                    SharedPreferencesHandler.getSharedMapLoadPreference()
                )
            )
        )
    }

    /**
     * Импорт файла из интерфейса выбора
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun importFile(outputStream: OutputStream) {
        mainFragment.importFile()
        outputStream.close()
    }

    /**
     * Импорт файла из интерфейса выбора
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun importGallery(outputStream: OutputStream) {
        mainFragment.openGallery()
        outputStream.close()
    }

    /**
     * Импорт видео файла из интерфейса выбора
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun importVideoGallery(outputStream: OutputStream) {
        mainFragment.openVideoGallery()
        outputStream.close()
    }

    /**
     * Импорт файла из внешних приложений
     *
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun importChooseApp(outputStream: OutputStream) {
        mainFragment.importChooseApp()
        outputStream.close()
    }

    /**
     * Получения информации файла из ссылки
     *
     * @param importFileURI структура информации о файле
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun dataFileFromURI(importFileURI: ImportFileURI, outputStream: OutputStream) {
        mainFragment.lifecycleScope.launch(Dispatchers.IO) {
            this@WebViewInterface.dataFileFromUri(importFileURI, outputStream)
        }
    }

    /**
     * Закачать базу данных из сети
     *
     * @param mapFileInfo структура информации файла карты
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun downloadIntoMap(mapFileInfo: MapFileInfo, outputStream: OutputStream) {
        Timber.d(Gson().toJson(mapFileInfo))
        val workRequestCache = OneTimeWorkRequestBuilder<CacheWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putString("mapFileInfo", Gson().toJson(mapFileInfo)).build())
            .build()
        val workManager = WorkManager.getInstance(mainFragment.requireContext())
        val uniqueWorkName = Date().time.toString()
        workManager.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, workRequestCache)
        val workInfos = workManager.getWorkInfosForUniqueWork(uniqueWorkName).asDeferred()
        mainFragment.lifecycleScope.launch {
            downloadIntoMapMain(workInfos, workManager, this@WebViewInterface, mapFileInfo)
        }
        outputStream.close()
    }

    /**
     * Получить данные текущей геолакации
     *
     * @param intervalDate структура даты с интервалами
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun getIntervalGeoLocation(intervalDate: IntervalDate, outputStream: OutputStream) {
        mainFragment.getIntervalGPS(intervalDate, outputStream)
    }

    /**
     * Получить файл gpx геолакации за период
     *
     * @param intervalDate структура даты с интервалами
     * @param outputStream поток ввода-вывода отправляющей операции
     */
    fun getIntervalGpxFile(intervalDate: IntervalDate, outputStream: OutputStream) {
        mainFragment.getIntervalGpx(intervalDate, outputStream)
    }

    /**
     * Функция выгрузки файла
     *
     * @param dataPackageLink структура данных файла( ссылка на Entity + структура)
     * @param outputStream Piped поток входа/выхода /отправителя запроса( исходного потока)
     */
    fun moveFileFromServer(dataPackageLink: DataPackageLink, outputStream: OutputStream) {
        downloadFile(dataPackageLink, "")
        outputStream.close()
    }

    /**
     * БД функция выгрузки файла
     *
     * @param dataPackageLink структура данных файла( ссылка на Entity + структура)
     * @param sourceMove путь (корень из настроек) до папки установки
     */
    fun downloadFile(
        dataPackageLink: DataPackageLink,
        sourceMove: String
    ): WorkManager {
        Timber.d(dataPackageLink.download)
        val dataPackageLinkJson = Gson().toJson(dataPackageLink)
        val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putString("dataPackageLink", dataPackageLinkJson).putString("rootFilePath", sourceMove).build())
            .build()
        val workManager = WorkManager.getInstance(mainFragment.requireContext())
        val uniqueWorkName = dataPackageLink.download
        workManager.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, workRequest)
        val workInfos = workManager.getWorkInfosForUniqueWork(uniqueWorkName).asDeferred()
        mainFragment.lifecycleScope.launch {
            downloadFileWork(this@WebViewInterface, workInfos, workManager, dataPackageLink)
        }
        return workManager
    }

    /**
     * Получения exif информации о файле
     *
     * @param imageExif структура данных файла( ссылка на Entity + структура)
     * @param outputStream Piped поток входа/выхода /отправителя запроса( исходного потока)
     */
    fun getImageExifData(imageExif: ImageExif, outputStream: OutputStream) {
        val exifInterface = ExifInterface(imageExif.path)
        val latLong = FloatArray(2)
        exifInterface.getLatLong(latLong)

        val imageExifData = ImageExifData(
            imageExif.path,
            exifInterface.getAltitude(0.0).toString(),
            exifInterface.getAttribute("GPSImgDirection").toString(),
            exifInterface.getAttribute("YResolution").toString(),
            exifInterface.getAttribute("XResolution").toString(),
            exifInterface.getAttribute("ImageWidth").toString(),
            exifInterface.getAttribute("ImageLength").toString(),
            exifInterface.getAttribute("Model").toString(),
            exifInterface.getAttribute("Make").toString(),
            exifInterface.getAttribute("Software").toString(),
            exifInterface.getAttribute("ImageDescription").toString(),
            exifInterface.getAttribute("YCbCrPositioning").toString(),
            exifInterface.getAttribute("Orientation").toString(),
            exifInterface.getAttribute("ResolutionUnit").toString(),
            exifInterface.getAttribute("DateTime").toString(),
            exifInterface.getAttribute("ExifVersion").toString(),
            exifInterface.getAttribute("ApertureValue").toString(), // Значение диафрагмы
            exifInterface.getAttribute("ExposureBiasValue").toString(), // Чувствительность экспозиция
            exifInterface.getAttribute("ExposureProgram").toString(),  // Режим экспозиции
            exifInterface.getAttribute("ColorSpace").toString(),
            exifInterface.getAttribute("MaxApertureValue").toString(), // Максимальное значение диафрагмы
            exifInterface.getAttribute("PixelYDimension").toString(),
            exifInterface.getAttribute("PixelXDimension").toString(),
            null,
            exifInterface.getAttribute("DateTimeOriginal").toString(), // Дата создания оригинальной фотки
            exifInterface.getAttribute("FlashpixVersion").toString(),
            exifInterface.getAttribute("MakerNote").toString(),
            exifInterface.getAttribute("SubSecTimeOriginal").toString(),
            exifInterface.getAttribute("WhiteBalance").toString(), // Режим баланс белого
            exifInterface.getAttribute("ExposureMode").toString(), // Режим экспозиция
            exifInterface.getAttribute("ExposureTime").toString(), // Время экспоиторавания
            exifInterface.getAttribute("Flash").toString(), // режим вспышки
            exifInterface.getAttribute("SubSecTime").toString(),
            exifInterface.getAttribute("FNumber").toString(),  // диафрагменное число
            exifInterface.getAttribute("ISOSpeedRatings").toString(),  // чиссло светочувсвителньости тотоматериалом
            exifInterface.getAttribute("UserComment").toString(),
            exifInterface.getAttribute("ComponentsConfiguration").toString(),
            exifInterface.getAttribute("FocalLengthIn35mmFilm").toString(), // 35 мил фокусное расстояние в мил Модуль эквивалетный фокусному расстоянию
            exifInterface.getAttribute("SubSecTimeDigitized").toString(),
            exifInterface.getAttribute("DigitalZoomRatio").toString(), // Цифоролое увеличение
            exifInterface.getAttribute("DateTimeDigitized").toString(),
            exifInterface.getAttribute("ShutterSpeedValue").toString(),
            exifInterface.getAttribute("MeteringMode").toString(),
            exifInterface.getAttribute("FocalLength").toString(),
            exifInterface.getAttribute("OffsetTimeOriginal").toString(),
            exifInterface.getAttribute("SceneCaptureType").toString(),
            exifInterface.getAttribute("LightSource").toString(),
            exifInterface.getAttribute("SensingMethod").toString(),
            exifInterface.getAttribute("GPSLatitude").toString(),
            exifInterface.getAttribute("GPSAltitude").toString(),
            exifInterface.getAttribute("GPSLatitudeRef").toString(),
            exifInterface.getAttribute("GPSAltitudeRef").toString(),
            exifInterface.getAttribute("GPSProcessingMethod").toString(),
            exifInterface.getAttribute("GPSVersionID").toString(),
            exifInterface.getAttribute("GPSLongitudeRef").toString(),
            exifInterface.getAttribute("GPSTimeStamp").toString(),
            exifInterface.getAttribute("GPSLongitude").toString(),
            exifInterface.getAttribute("GPSDateStamp").toString(),
            exifInterface.getAttribute("InteroperabilityIndex").toString(),
            exifInterface.getAttribute("YResolution").toString(),
            exifInterface.getAttribute("ThumbnailImage").toString(),
            exifInterface.getAttribute("Compression").toString(),
            exifInterface.getAttribute("JPEGInterchangeFormat").toString(),
            exifInterface.getAttribute("JPEGInterchangeFormatLength").toString(),
            exifInterface.getAttribute("XResolution").toString(),
            latLong[0].toString(),
            latLong[1].toString(),
        )

        sendResponseToWeb(
            outputStream, Gson().toJson(imageExifData)
        )
    }

    /**
     * Открытие файла чере интент в другом приложение в том числе заранее скачанного ил не требует
     *
     * @param openFile структура данных файла( ссылка на Entity + структура)
     * @param outputStream Piped поток входа/выхода /отправителя запроса( исходного потока)
     */
    fun openFileIntent(openFile: OpenFile, outputStream: OutputStream) {
        val dataPackageLink = openFile.link
        if (dataPackageLink != null) {
            val root = "${SharedPreferencesHandler.getSharedMapLoadPreference()}/download"
            val workManager = downloadFile(dataPackageLink, root)
            openIntentFileBeforeDownload(workManager, dataPackageLink)
        } else {
            mainFragment.openFileIntent(openFile)
        }
        outputStream.close()
    }

    /**
     * Вспомогательная БД функция для последующего запуска ( БД старт функция)
     *
     * @param workManager WorkManager- для получения инфо об установленных БД процесса
     * @param dataPackageLink ссылка на скачиваемый файл
     */
    private fun openIntentFileBeforeDownload(workManager: WorkManager, dataPackageLink: DataPackageLink) {
        val workInfos = workManager.getWorkInfosForUniqueWork(dataPackageLink.download).asDeferred()
        mainFragment.lifecycleScope.launch {
            openIntentFileBeforeDownload(workInfos, workManager, this@WebViewInterface, dataPackageLink)
        }
    }

    // Методы для websocket стандарта
    /**
     * Функция для выполения загрузки
     *
     * @param fetch структура с настройками загрузки
     * @param stream Piped поток отпправителя запроса( исходного потока)
     */
    fun downloadsFilesFetch(fetch: CommandDownloadFilesFetch, stream: PipedOutputStream) {
        val ketch = (mainFragment.requireActivity().application as TcaApp).ketch
        fetch.payload.forEach {
            val destUrl = URL(it.dest)
            val outFile = File(SharedPreferencesHandler.getSharedMapLoadPreference(), destUrl.path)
            outFile.parentFile?.mkdirs()
            if (outFile.parentFile?.exists() == true) {
                ketch.download(
                    it.src,
                    outFile.parentFile!!.path,
                    outFile.name, metaData = it.id
                )
            }
        }
        sendResponseToWeb(stream, Gson().toJson(ReplyDownloadFilesFetch(fetch.action, fetch.type,
            fetch.payload.map { DownloadReply(true, it.id) })))
    }

    /**
     * Список загрузок
     *
     * @param stream Piped поток отпправителя запроса( исходного потока)
     */
    fun downloadsFilesList(stream: PipedOutputStream) {
        val ketch = (mainFragment.requireActivity().application as TcaApp).ketch
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val list = ketch.getAllDownloads().map {
                DownloadListItem(it.metaData, it.url, File(it.path, it.fileName).path, mainFragment.downloadStatusEntry(it).state)
            }
            sendResponseToWeb(stream, Gson().toJson(ReplyDownloadFilesList("downloadsFilesList", "reply", list)))
        }
    }

    /**
     * Функция для выгрузки на сервер
     *
     * @param status структура запроса статуса загрузки
     * @param stream Piped поток отпправителя запроса( исходного потока)
     */
    fun downloadsFilesStatus(status: CommandDownloadFilesStatus, stream: PipedOutputStream) {
        val ketch = (mainFragment.requireActivity().application as TcaApp).ketch
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            val ids = status.payload.map { it.id }
            val result = ketch.getAllDownloads().filter { it.metaData in ids }.map { mainFragment.downloadStatusEntry(it) }
            sendResponseToWeb(stream, Gson().toJson(ReplyDownloadFilesStatus(status.action, status.type,
                ReplyStatusFulfilled(result.size == ids.size, result))))
        }
    }

    /**
     * Функция для закрытия загрузки и выгрузки
     *
     * @param base структура с идентификаторами загрузок
     * @param stream Piped поток отпправителя запроса( исходного потока)
     */
    fun downloadsFilesClose(base: CommandWithIdsBase, stream: PipedOutputStream) {
        val ketch = (mainFragment.requireActivity().application as TcaApp).ketch
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            closeDownloadsByMeta(base, ketch)
            sendResponseToWeb(stream, Gson().toJson(ReplyGenericWithIds(base.action, base.type,
                DownloadReply(true, base.payload.joinToString(",")))))
        }
    }

    /**
     * Функция для удаления загрузки и выгрузки
     *
     * @param base структура с идентификаторами загрузок
     * @param stream Piped поток отпправителя запроса( исходного потока)
     */
    fun downloadsFilesCancel(base: CommandWithIdsBase, stream: PipedOutputStream) {
        val ketch = (mainFragment.requireActivity().application as TcaApp).ketch
        lifecycleCoroutineScope.launch(Dispatchers.IO) {
            cancelDownloadsByMeta(base, ketch)
            sendResponseToWeb(stream, Gson().toJson(ReplyGenericWithIds(base.action, base.type,
                DownloadReply(true, base.payload.joinToString(",")))))
        }
    }

    /**
     * Функция открытия через интент другое приложение из ws строки
     *
     * @param request внешний запрос на открытие файла
     * @param stream поток ответа
     */
    fun externalOpen(request: ExternalIntentRequest, stream: PipedOutputStream) {
        val allowed = setOf(
            Intent.ACTION_VIEW,
            Intent.ACTION_SEND,
            Intent.ACTION_SENDTO,
            Intent.ACTION_DIAL,
            Intent.ACTION_MAIN,
            Intent.ACTION_EDIT,
            Intent.ACTION_PICK,
            Intent.ACTION_GET_CONTENT,
            Intent.ACTION_OPEN_DOCUMENT
        )

        val intent = when {
            !request.rawIntent.isNullOrBlank() ->
                restrictParsedIntent(Intent.parseUri(request.rawIntent, Intent.URI_INTENT_SCHEME)).apply {
                    // a parsed intent keeps to the same actions, and names no component
                    if (!allowed.contains(action)) action = Intent.ACTION_VIEW
                    component = null
                }

            else -> Intent(
                request.action
                    ?.takeIf { it.isNotBlank() && allowed.contains(it) }
                    ?: Intent.ACTION_VIEW
            ).apply {
                data = Uri.parse(request.uri)
                request.type?.takeIf { it.isNotBlank() }?.let { setDataAndType(data, it) }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        mainFragment.requireContext().startActivity(intent)
        stream.close()
    }

    /**
     * Ограничение интента, полученного из строки: без селектора, без выдачи прав на URI
     * и без явного адресата внутри собственного приложения
     *
     * @param intent разобранный интент
     * @return тот же интент
     */
    private fun restrictParsedIntent(intent: Intent): Intent {
        val ownPackage = mainFragment.requireContext().packageName
        intent.selector = null
        if (intent.component?.packageName == ownPackage || intent.`package` == ownPackage) {
            intent.component = null
            intent.`package` = null
        }
        intent.removeFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        return intent
    }

}
