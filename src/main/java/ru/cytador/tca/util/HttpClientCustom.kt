package ru.cytador.tca.util

import android.content.Context

/**
 * The HTTP client of an upload; the upload itself runs in HttpClientWorker.
 */
class HttpClientCustom(private val context: Context)
