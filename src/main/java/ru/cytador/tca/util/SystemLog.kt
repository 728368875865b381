/*
 * Keeps every debug and error event in an in-memory list and forwards each one to the ISystemLog
 * receiver. setSystemLog must run before the first send. sendReport serialises the whole list
 * collected so far to JSON with Gson.
 */
package ru.cytador.tca.util

import android.annotation.SuppressLint
import android.app.Application

import com.google.gson.Gson

@SuppressLint("StaticFieldLeak")
object SystemLog: Application() {
    private lateinit var iSystemLog: ISystemLog
    private val listLog = mutableListOf<LogEvent>()

    fun setSystemLog(iSystemLog: ISystemLog) {
        this.iSystemLog = iSystemLog
    }

    fun sendEvent(logEvent: LogEvent.LogDebug) {
        listLog.add(logEvent)
        iSystemLog.getEvent(logEvent)
    }
    fun sendError(logEvent: LogEvent.LogError) {
        listLog.add(logEvent)
        iSystemLog.getError(logEvent)
    }
    fun sendReport(): String {
        return Gson().toJson(listLog)
    }

}
