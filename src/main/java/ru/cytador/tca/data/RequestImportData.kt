/*
 * Pairs a nullable output stream with its enqueue time in epoch milliseconds.
 */
package ru.cytador.tca.data

import java.io.OutputStream

data class RequestImportData(val outputStream: OutputStream?, val date: Long)
