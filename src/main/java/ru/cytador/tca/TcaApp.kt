/*
 * An Application subclass that sets up shared services at startup and turns uncaught exceptions
 * into a crash-report screen. onCreate plants a file-logging Timber tree, installs a default
 * uncaught-exception handler, publishes the app as the companion instance, and wires up
 * SharedPreferencesHandler, SystemLog and the Ketch downloader. The HTTP client, Room database and
 * Repository are created lazily on first access through their getters, and creating the Repository
 * also creates the database. Shared flows that replay one value carry location, azimuth, battery
 * and SMS data to collectors. When the app crashes, handleUncaughtException builds a text report
 * and starts SendLog in a new task.
 */
package ru.cytador.tca

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.ketch.Ketch
import com.ketch.NotificationConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import ru.cytador.tca.data.device.BatteryData
import ru.cytador.tca.database.DataBase
import ru.cytador.tca.openapi.SmsMessage
import ru.cytador.tca.openapi.StatusSMS
import ru.cytador.tca.util.FileLoggingTree
import ru.cytador.tca.util.ISystemLog
import ru.cytador.tca.util.LogEvent
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.SystemLog
import timber.log.Timber

class TcaApp : Application() {


    // Используемый HTTP клиент
    private val mHttpClient: HttpClient by lazy {
        // The client is built with the CIO engine on the first read of httpClient.
        HttpClient(CIO)
    }

    // Room DataBase (local)
    private val mDataBase: DataBase by lazy {
        // If the schema version changes and no migration exists, Room drops and recreates the
        // tables, so stored data is lost.
        Room.databaseBuilder(
            this@TcaApp,
            DataBase::class.java,
            "TcaDB"
        ).fallbackToDestructiveMigration().build()
    }

    /**
     * The first read of repository forces the database to be built as well.
     */
    private val mRepository: Repository by lazy { Repository(mDataBase) }

    /**
     * Flow - позволяет обработку потока данных с помощью анонимных коллбэков
     * SharedFlow - может быть использован для широковещательной передачи значений возникающих
     * при слушании различных паралельных потоков
     */
    // координаты
    val flowLocation =
        MutableSharedFlow<Location>(replay = 1, onBufferOverflow = BufferOverflow.SUSPEND)

    // азимут
    val flowAzimuth =
        MutableSharedFlow<Float>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // данные о батареи
    val flowBatteryData =
        MutableSharedFlow<BatteryData>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // SMS
    val flowSmsMessage =
        MutableSharedFlow<SmsMessage>(replay = 1, onBufferOverflow = BufferOverflow.SUSPEND)
    /**
     * With replay 1, a new collector immediately gets the last value. SUSPEND makes emit wait
     * while a subscriber's buffer is full, whereas the DROP_OLDEST flows never suspend.
     */
    val flowSmsStatus =
        MutableSharedFlow<StatusSMS>(replay = 1, onBufferOverflow = BufferOverflow.SUSPEND)

    /**
     * Отслеживать состояние сервисов (Lifecycle.Service)
     */
    val locationServiceLifecycleState by lazy { MutableLiveData<Lifecycle.State>() }
    /**
     * Each holder is created on first access and holds no value until one is set.
     */
    val batteryServiceLifecycleState by lazy { MutableLiveData<Lifecycle.State>() }
    val compassServiceLifecycleState by lazy { MutableLiveData<Lifecycle.State>() }

    /**
     * These getters are the only outside path to the lazy fields, so the first read triggers
     * creation.
     */
    val httpClient: HttpClient get() = mHttpClient
    val dataBase: DataBase get() = mDataBase
    val repository: Repository get() = mRepository

    // Ketch downloader
    lateinit var ketch: Ketch

    override fun onCreate() {
        super.onCreate()
        // The tree is planted first so that logging from the rest of startup already reaches the
        // file tree.
        Timber.plant(FileLoggingTree(this))

        //UncaughtException handler, so we can send logs and not just crash miserably
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // The previous default handler is never called. The crash screen is started in its
            // place, and the crashed process ends.
            handleUncaughtException(thread, throwable)
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // Until this line runs, getInstance throws UninitializedPropertyAccessException.
        instance = this

        // This must run before any code reads preferences through SharedPreferencesHandler.
        SharedPreferencesHandler.setSharedPreferences(getSharedPreferences(getString(R.string.PREFERENCE_NAME), MODE_PRIVATE))
        // Debug events go to Timber.d and errors to Timber.e with their exception, so both end up
        // in the planted file tree.
        SystemLog.setSystemLog(object : ISystemLog {
            override fun getEvent(logEvent: LogEvent.LogDebug) = Timber.d(logEvent.message)
            override fun getError(logEvent: LogEvent.LogError) = Timber.e(logEvent.exception)
        })

        //notifications enabled without changes
        ketch = Ketch.builder().setNotificationConfig(
            NotificationConfig(
                enabled = true,
                ongoingNotificationIcon = R.drawable.ic_baseline_language_24
            )
        ).build(this)
    }

    /**
     * Runs on the crashing thread. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from the application context rather than from an activity.
     */
    private fun handleUncaughtException(thread: Thread, exception: Throwable) {
        exception.printStackTrace()

        val intent = Intent().apply {
            action =
                "ru.cytador.tca.SEND_LOG"

            setClass(applicationContext, SendLog::class.java)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The report is stored under the key that SendLog reads in onCreate.
            putExtra("ru.cytador.tca.thrownexception", getLogString(exception))
        }

        startActivity(intent)
    }

    /**
     * If the package lookup fails, the app version shows as "(null)".
     */
    private fun getLogString(thrownexception: Throwable): String? {
        val pm: PackageManager = this.packageManager
        var packageInfo: PackageInfo? = null

        try {
            packageInfo = pm.getPackageInfo(this.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER

        // Avoids repeating the brand: manufacturer "ABC" with model "ABC-1" gives "ABC-1", while
        // model "X1" gives "ABC X1".
        val device = if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }

        val header: String
        try {
            // trimIndent strips the common indentation. The exception is inserted through its
            // toString, which gives its class and message.
            header = """
            Android version | ${Build.VERSION.SDK_INT}
            Device | $device
            App version | ${packageInfo?.versionCode ?: "(null)"}
            Exception | $thrownexception
            """.trimIndent()

        } catch (e: Exception) {
            e.printStackTrace()
            // Null is returned only if building the header throws.
            return null
        }

        // The header has no trailing newline; the stack-trace part supplies the separating blank
        // line.
        return header + stackTraceToString(thrownexception)
    }

    // Builds a text dump of the stack trace, suppressed exceptions and the cause chain
    private fun stackTraceToString(throwable: Throwable): String {
        // The dump starts with the throwable's own toString after the "Stack Trace |" label.
        var sb: String = "\n\nStack Trace |" + throwable

        try {

            for (element in throwable.stackTrace) {
                // Each frame is placed after the text built so far, with newlines and indentation
                // around it, so frames keep their order from the top of the stack.
                sb = "\n                $sb\n                $element\n                "
            }

            val suppressedList = throwable.suppressed
            if (suppressedList.isNotEmpty()) {
                // This section appears only when suppressed exceptions exist. Each one is followed
                // by its own frames, but its causes and nested suppressed exceptions are not
                // followed.
                sb += "\nSuppressed |"

                for (suppressed in suppressedList) {
                    sb = "\n                    $sb\n                    $suppressed\n                    "

                    for (element in suppressed.stackTrace) {
                        sb = "\n                        $sb\n                        $element\n                        "
                    }
                }
            }

            // Recurses down the cause chain, and each level adds "Caused By:" and then its full
            // dump. The recursion stops at the first null cause.
            throwable.cause?.let { cause ->

                sb += "\nCaused By:"

                sb += stackTraceToString(cause)
            }
        } catch (e: Exception) {
            // If building the dump fails, the text gathered so far is still returned.
            e.printStackTrace()
        }

        return sb
    }

    companion object {
        /**
         * Only TcaApp assigns this, in onCreate.
         */
        internal lateinit var instance: TcaApp
            private set

        fun getInstance(): TcaApp {
            return instance
        }
    }

}
