package ru.cytador.tca.util

import java.util.Date

/**
 * An event of the app's own log, kept by SystemLog for the report.
 */
sealed class LogEvent {
    data class LogDebug(val message: String, val date: Date) : LogEvent()

    // The report carries the error as text.
    data class LogError(@Transient val exception: Exception, val date: Date) : LogEvent() {
        val error = exception.toString()
    }
}
