/*
 * Replaces DebugTree's logging without calling super, so lines go to the day's file instead of
 * Logcat. Each line has the time, a one-letter level and the tag, followed by the stack trace of
 * any throwable. Both the file name and the time come from one Date, so a line never lands in
 * another day's file. A failed write goes to Logcat directly.
 */
package ru.cytador.tca.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Writes every Timber line to filesDir/log_<day>.txt, one file a day.
 */
class FileLoggingTree(private val context: Context) : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val now = Date()
        // The formatters are created on each call, so threads logging at once share no
        // SimpleDateFormat.
        val file = File(context.filesDir, "log_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)}.txt")
        val level = when (priority) {
            // ASSERT and any other priority fall through to E.
            Log.VERBOSE -> "V"; Log.DEBUG -> "D"; Log.INFO -> "I"; Log.WARN -> "W"; else -> "E"
        }
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
        try {
            // The stack trace follows the message on its own lines; a null tag prints as "null".
            file.appendText("$time $level/$tag: $message\n" + (t?.stackTraceToString() ?: ""))
        } catch (e: Exception) {
            // Calls Log directly; logging through Timber here would come back into this tree.
            Log.e("FileLoggingTree", "log not written", e)
        }
    }
}
