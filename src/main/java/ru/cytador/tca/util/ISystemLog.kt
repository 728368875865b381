package ru.cytador.tca.util

/**
 * Receives what SystemLog is sent.
 */
interface ISystemLog {
    fun getEvent(logEvent: LogEvent.LogDebug)
    fun getError(logEvent: LogEvent.LogError)
}
