/*
 * Backs the main fragment: it holds the Activity, passes SMS and contacts between the device and a
 * JavaScript layer, and exports stored GPS points as JSON or GPX. Callers must call setActivity
 * first, then init, which registers the SMS status receiver and starts a contact poll every five
 * seconds; destroyMainFragment unregisters that same receiver. Incoming SMS and send-status events
 * are pushed onto flows held by the TcaApp instance, on the IO dispatcher. GPS exports read
 * entities from the app repository, convert them with Gson or the GPX builder, and write them to a
 * stream that they then close.
 */
package ru.cytador.tca.viewmodel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Environment
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import io.jenetics.jpx.GPX
import io.jenetics.jpx.TrackSegment
import io.jenetics.jpx.WayPoint
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cytador.tca.R
import ru.cytador.tca.TcaApp
import ru.cytador.tca.data.device.Contact
import ru.cytador.tca.data.device.GpsCoordinates
import ru.cytador.tca.data.webview.WebViewError
import ru.cytador.tca.database.entity.GpsCoordinatesEntity
import ru.cytador.tca.openapi.DataSMS
import ru.cytador.tca.openapi.SmsMessage
import ru.cytador.tca.openapi.StatusSMS
import ru.cytador.tca.repository.FileRepository
import ru.cytador.tca.servicework.MyLocation
import ru.cytador.tca.sms.IStatusSMS
import ru.cytador.tca.sms.SmsStatusSendReceiver
import ru.cytador.tca.sms.SmsUtils
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.InMemoryWebApp
import ru.cytador.tca.util.TcaFilter
import ru.cytador.tca.util.permissionCheck
import ru.cytador.tca.util.registerReceiverWithVersion
import ru.cytador.tca.web.WebFunctionToJS
import timber.log.Timber

/**
 * Базовый класс отвечающий за модель фрагмента
 */
open class MainFragmentViewModelBase(application: Application) : AndroidViewModel(application),
    IStatusSMS {

    /**
     * Set only by setActivity. Because it is lateinit, init, sendSms, the SMS getters, the contact
     * poll and the GPX export all throw if they run before setActivity has been called.
     */
    @SuppressLint("StaticFieldLeak")
    protected lateinit var activity: Activity

    private val application: Application = application

    private val mTag = "MainFragmentViewModel"

    /**
     * The same Application cast to TcaApp. The SMS flows that receiveSMS and statusSMS emit into
     * live on it.
     */
    private val app = getApplication<TcaApp>()

    //отображаем веб вид
    protected open val _canLoadWebView = MutableLiveData(false)
    /**
     * Read-only view of the flag. unzipAndLoad sets it to true only after the web app files are
     * prepared, so observers can wait on it before loading the page.
     */
    val canLoadWebView: LiveData<Boolean>
        get() = _canLoadWebView

    //время начала записи координат
    val startGeo: MutableLiveData<Long> by lazy { MutableLiveData(0L) }

    //время окончания записи координат
    val stopGeo: MutableLiveData<Long> by lazy { MutableLiveData(0L) }

    //список координат в формате JSON
    private val listGpsJSON: MutableLiveData<String> by lazy { MutableLiveData("") }

    // ресивер получения статуса отправки смс
    private val smsStatusSendReceiver: MutableLiveData<SmsStatusSendReceiver> by lazy {
        // The lazy holder keeps one receiver instance, so init registers it and
        // destroyMainFragment unregisters the very same object.
        MutableLiveData(SmsStatusSendReceiver())
    }

    //запросы на WebView
    val request: MutableLiveData<WebResourceRequest> by lazy { MutableLiveData<WebResourceRequest>() }
    val error: MutableLiveData<WebViewError> by lazy { MutableLiveData<WebViewError>() }

    //вызовы обратной функции в веб клиент
    val webFunctionToJS: MutableLiveData<WebFunctionToJS> by lazy { MutableLiveData<WebFunctionToJS>() }

    //hash код книги контактов
    private val hashContactBook: MutableLiveData<Int> by lazy { MutableLiveData(0) }

    //список контактов
    val contactList: MutableLiveData<ArrayList<Contact>> by lazy { MutableLiveData(ArrayList<Contact>()) }

    //веб вью карты
    val webMap: MutableLiveData<WebView> by lazy { MutableLiveData<WebView>() }

    // репозитоий файлов
    private val repository = FileRepository(application)

    // Установка активити
    internal fun setActivity(activity: Activity) {
        // Must run before init and before any method that touches the activity.
        this.activity = activity
    }

    //отображаем веб вид
    fun setCanLoadWebView(value: Boolean) {
        // postValue is used because unzipAndLoad calls this from an IO coroutine, where setValue
        // is not allowed.
        _canLoadWebView.postValue(value)
    }

    //получаем номер отправителя и преобразуем его и отправляем в поток
    fun receiveSMS(number: String, text: String) {
        // The message carries the contact's name, or "" if the number is not in contactList, plus
        // the raw number, the text, the current epoch milliseconds as a string and the literal
        // "SEND".
        viewModelScope.launch(Dispatchers.IO) {
            app.flowSmsMessage.emit(
                SmsMessage(
                    getNumberName(number),
                    number,
                    text,
                    java.util.Date().time.toString(),
                    "SEND"
                )
            )
        }
    }

    // проверка книги контактов
    private fun checkContactBook() {
        viewModelScope.launch {
            // The loop has no exit of its own. It stops only when viewModelScope is cancelled as
            // the ViewModel is cleared, so it polls about 12 times a minute while the ViewModel
            // lives.
            while (true) {
                checkContactBookGet()
                delay(5000)
            }
        }
    }

    // позучаем контакты
    private fun checkContactBookGet() {
        // Without READ_CONTACTS each poll does nothing and contactList keeps its previous
        // contents.
        if (permissionCheck(Manifest.permission.READ_CONTACTS, activity)) {
            if (FileUtils.loadContacts(activity, hashContactBook.value, contactList.value!!))
                // The hash is stored only when loadContacts returns true, and it is passed back on
                // the next poll. It starts at 0, so the first load always receives 0.
                hashContactBook.value = contactList.value?.hashCode() ?: 0
        }
    }

    @SuppressLint("MissingPermission")
    //отправляем контакты в веб
    fun sendContactBook() {
        // Contacts are pushed only when the list is non-empty and a JavaScript bridge object has
        // been set; otherwise the call does nothing.
        if (contactList.value!!.isNotEmpty() && webFunctionToJS.value != null) {
            webFunctionToJS.value!!.sendContactBook(contactList.value!!)
        }
    }

    //отправляем контакты в веб
    fun getContactBook(): String {
        // Returns "" under the same conditions in which sendContactBook would skip sending, so the
        // web side gets either a JSON array of contacts or an empty string.
        if (contactList.value!!.isNotEmpty() && webFunctionToJS.value != null) {
            val gson = Gson()
            return gson.toJson(contactList.value!!)
        }
        return ""
    }

    // инициализация: регистрация ресивера статуса смс и проверка контактов
    fun init() {
        // The same in-memory zip step also runs in unzipAndLoad.
        InMemoryWebApp.createFileZip()
        // The receiver calls back into statusSMS on this ViewModel, so the listener is set before
        // the receiver is registered to get broadcasts.
        smsStatusSendReceiver.value!!.setIStatusSMS(this)
        activity.registerReceiverWithVersion(
            smsStatusSendReceiver.value!!,
            IntentFilter(Constants.getResourceString(R.string.RECEIVER_ACTION_SMS)),
            Context.RECEIVER_NOT_EXPORTED
        )
        // прослушка контакта
        checkContactBook()
    }

    // получаем статус отправки
    override fun statusSMS(id: String, status: Boolean) {
        // Each status report from the receiver becomes a StatusSMS with the same id and success
        // flag, emitted on the app-wide flow.
        viewModelScope.launch(Dispatchers.IO) {
            app.flowSmsStatus.emit(
                StatusSMS(
                    id,
                    status
                )
            )
        }
    }

    // при удаление главного фрагмента
    fun destroyMainFragment() {
        // Must be paired with a previous init; it removes the receiver that init registered.
        activity.unregisterReceiver(smsStatusSendReceiver.value)
    }


    // ищем получателя среди контактов
    private fun getNumberName(number: String): String {
        // Exact string match on the number, and the first matching contact wins. For example,
        // "+7900" will not match a contact stored as "8900".
        contactList.value!!.forEach {
            if (it.number == number) return it.name
        }
        return ""
    }

    // отправить смс
    fun sendSms(dataSMS: DataSMS) {
        SmsUtils.sendSMS(dataSMS, activity)
    }

    // получить все смс
    fun getAllSMS(): String {
        // A missing READ_SMS permission or an empty filtered list both yield "", never "[]".
        if (permissionCheck(Manifest.permission.READ_SMS, activity)) {
            Timber.d("Получаем смски")
            val gson = Gson()
            // Only messages for which getTcaMessage returns true are kept.
            val arrayList = SmsUtils.getFilterSMS(activity) { text ->
                getTcaMessage(text)
            }!!
            if (arrayList.isNotEmpty()) return gson.toJson(arrayList)
        }
        return ""
    }

    // получить новые смс
    fun getNewSMS(): String {
        if (permissionCheck(Manifest.permission.READ_SMS, activity)) {
            Timber.d("Получаем новые смски")
            val gson = Gson()
            // Same flow as getAllSMS, except that SmsUtils decides which messages count as new.
            val arrayList = SmsUtils.getFilterNewSMS(activity) { text ->
                getTcaMessage(text)
            }!!
            if (arrayList.isNotEmpty()) return gson.toJson(arrayList)
        }
        return ""
    }

    // фильтр смс сообщений
    fun getTcaMessage(text: String): Boolean {
        return TcaFilter.getTcaMessage(text)
    }

    // Выгрузка данных
    fun loadAllGPS(outputStream: OutputStream) {
        Timber.d("Получить все координаты")
        viewModelScope.launch(Dispatchers.IO) {
            // The query runs inside the IO coroutine, so this function returns before anything is
            // written to the stream.
            val list = TcaApp.getInstance().repository.getAllGpsCoordinates()
            Timber.d("Размер кооридинат ${list.size}")
            // The table is cleared once the answer is written, even when the list is empty; a
            // failed write keeps the points. An empty table answers "[]"; the stream is closed in
            // every case.
            try {
                writeGpsJSON(list, outputStream)
                TcaApp.getInstance().repository.deleteAllGPS()
            } catch (e: IOException) {
                e.printStackTrace()
                outputStream.close()
            }
        }
    }

    //преобразование координат
    internal fun convertGpsToJSON(list: List<GpsCoordinatesEntity>): String {
        // Each entity keeps only its location and web fields. Two rows become a JSON array of two
        // objects, in repository order.
        val listGps: ArrayList<GpsCoordinates> = arrayListOf()
        list.forEach { coordinatesEntity ->
            listGps.add(
                GpsCoordinates(
                    coordinatesEntity.location,
                    coordinatesEntity.web
                )
            )
        }
        val gson = Gson()
        return gson.toJson(listGps)
    }

    // Удаление данных
    fun deleteGPS() {
        // Runs without writing anything out, so every stored point is lost.
        viewModelScope.launch(Dispatchers.IO) {
            TcaApp.getInstance().repository.deleteAllGPS()
        }
    }

    // Получение данных за период
    suspend fun getIntervalGPS(startTime: Long, endTime: Long) {
        Timber.d("Получаем данные $startTime - $endTime")
        val list = TcaApp.getInstance().repository.getIntervalGPS(startTime, endTime)
        val trackSegmentBuilder = TrackSegment.builder()
        // Points go into one track with a single segment, in the order the repository returns
        // them.
        val wayPoints = convertLocationToWayPoint(list)
        wayPoints.forEach { wayPoint ->
            trackSegmentBuilder.addPoint(wayPoint)
        }
        val gpx = GPX.builder()
            .addTrack { track -> track.addSegment(trackSegmentBuilder.build()) }
            .build()
        // запись Gpx файла
        val path = Paths.get(
            Environment
                .getExternalStorageDirectory().toString() + "/track" + java.util.Date().time + ".gpx"
        )
        try {
            GPX.write(gpx, path)
        } catch (e: IOException) {
            // An IOException is wrapped in a RuntimeException and reaches the suspend caller.
            throw RuntimeException(e)
        }
    }

    // конвертируем координаты в объекты WayPoint
    private fun convertLocationToWayPoint(list: List<GpsCoordinatesEntity>): ArrayList<WayPoint> {
        val wayPoints = ArrayList<WayPoint>()
        list.forEach { gpsCoordinatesEntity ->
            val gps =
                Gson().fromJson(gpsCoordinatesEntity.location, MyLocation.MyLocationGps::class.java)
            wayPoints.add(
                WayPoint.builder()
                    .lat(gps.latitude!!)
                    .lon(gps.longitude!!)
                    .time(gps.time!!)
                    .build()
            )
        }
        return wayPoints
    }

    // выгружаем часть координат
    suspend fun getIntervalGPS(startTime: Long, endTime: Long, outputStream: OutputStream) {
        // Unlike loadAllGPS, this runs in the caller's coroutine and deletes nothing from the
        // database.
        writeGpsJSON(TcaApp.getInstance().repository.getIntervalGPS(startTime, endTime), outputStream)
    }

    // записываем координаты в поток и закрываем его
    private fun writeGpsJSON(list: List<GpsCoordinatesEntity>, outputStream: OutputStream) {
        if (list.isNotEmpty()) {
            // преобразуем в json и выгружаем
            val stringToWrite = convertGpsToJSON(list)
            outputStream.write(stringToWrite.toByteArray())
        } else {
            // An empty list still writes "[]", so the reader always gets a JSON array, and the
            // stream is closed in both branches.
            outputStream.write("[]".toByteArray())
        }
        // Ownership of the stream passes to this method: it is closed here, so callers must not
        // write to it afterwards.
        outputStream.flush()
        outputStream.close()
    }

    // Получение данных за период
    suspend fun getIntervalGpx(startTime: Long, endTime: Long, outputStream: OutputStream) {
        Timber.d("Получаем данные $startTime - $endTime")
        // Builds the same single-segment track as the file-only getIntervalGPS.
        val list = TcaApp.getInstance().repository.getIntervalGPS(startTime, endTime)
        val trackSegmentBuilder = TrackSegment.builder()
        val wayPoints = convertLocationToWayPoint(list)
        wayPoints.forEach { wayPoint ->
            trackSegmentBuilder.addPoint(wayPoint)
        }
        val gpx = GPX.builder()
            .addTrack { track -> track.addSegment(trackSegmentBuilder.build()) }
            .build()
        // запись Gpx файла
        val current = LocalDateTime.now()
        // The name has minute resolution, so exports made within the same minute share one path
        // under FileUtils.getRootPath.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH_mm")
        val formatted = current.format(formatter)
        val pathString = FileUtils.getRootPath() + "/track" + formatted + ".gpx"
        val path = Paths.get(pathString)
        // Writing, reading back, copying to the stream and the share intent run in this order
        // on the IO dispatcher after this function returns. A failure ends the answer there.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                GPX.write(gpx, path)
                val file = File(pathString)
                // The saved file is read back as text so the stream gets exactly the GPX that was
                // written to disk.
                val text = file.readText()
                outputStream.write(text.toByteArray())
                outputStream.flush()
                outputStream.close()
                // Starts sharing of the saved file only after the stream has been closed
                // successfully.
                FileUtils.sentFileIntent(activity, pathString)
            } catch (e: IOException) {
                e.printStackTrace()
                outputStream.close()
            }
        }
    }

    fun unzipAndLoad(assetZipName: String, unzipFolderName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val assetManager = activity.assets
            // распаковываем веб апп в памяти
            InMemoryWebApp.loadZipAssets(assetManager)
            // выгружаем в файлы
            InMemoryWebApp.createFileZip()
            // The repository unpacks the named asset zip into the given folder after the in-memory
            // steps.
            repository.unzipAssetZip(assetZipName, unzipFolderName)
            // Set last, so the web view is allowed to load only once every preparation step has
            // finished without throwing.
            setCanLoadWebView(true)
        }

    }

    fun getGpsLocation() {
    }
}
