/*
 * Tests the log files and the crash report screen. The first test writes a Timber line into a
 * log_*.txt file in filesDir. It then drives the logs dialog: picking a log and sharing it through
 * a chooser, then deleting every log with the neutral button. The second test passes an exception
 * to the default uncaught-exception handler and follows the report screen that handler starts,
 * checking what each of its send buttons shares.
 */
package ru.cytador.tca

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cytador.tca.util.SystemLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LogsAndCrashTest {

    @Test
    fun logsAreWrittenListedSharedAndDeleted() {
        // Device storage is added before launch so the activity can start normally.
        TestDevice.addDeviceStorage()
        val activity = TestDevice.launch().get()
        Timber.d("hello log")
        // Re-lists the folder on each call, so the later count sees deletions.
        val logs = { activity.filesDir.listFiles { f -> f.name.startsWith("log_") && f.name.endsWith(".txt") }!!.toList() }
        // After the launch and one log call there is exactly one log file, and it holds the line.
        assertTrue(logs().single().readText().contains("hello log"))

        activity.requireViewById<View>(R.id.logs_button).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Builds the first row's view through the adapter and clicks it, choosing the first log.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The positive button of the dialog that follows shares the chosen log.
        TestDevice.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ru.cytador.tca.production.provider", stream.authority)

        // The neutral button of the logs dialog deletes the files; afterwards none matching
        // log_*.txt remain.
        activity.requireViewById<View>(R.id.logs_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestDevice.idle()
        assertEquals(0, logs().size)
    }

    @Test
    fun crashOpensReportScreen() {
        TestDevice.addDeviceStorage()
        TestDevice.launch()
        // The handler is called directly, so no thread really dies and the test goes on after the
        // crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // the crashed process ends, its report screen starts anew
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()))

        // The report screen is started on the application, since the crashed activity is gone.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SendLog::class.java.name, intent.component!!.className)
        // SendLog is built from that intent, as the new process would receive it.
        val sendLog = Robolectric.buildActivity(SendLog::class.java, intent).setup().get()
        // gzip output starts with 1F8B
        assertTrue(sendLog.requireViewById<TextView>(R.id.errorMessage).text.startsWith("---- BEGIN CRASH ----\n1F8B"))

        // The send button shares the plain stack trace, while the screen shows it compressed.
        sendLog.requireViewById<View>(R.id.send).performClick()
        val crash = shadowOf(sendLog).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(crash.getStringExtra(Intent.EXTRA_TEXT)!!.contains("java.lang.IllegalStateException: boom"))
        sendLog.requireViewById<View>(R.id.sendReport).performClick()
        val report = shadowOf(sendLog).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The report button shares exactly the text SystemLog.sendReport() gives.
        assertEquals(SystemLog.sendReport(), report.getStringExtra(Intent.EXTRA_TEXT))
    }
}
