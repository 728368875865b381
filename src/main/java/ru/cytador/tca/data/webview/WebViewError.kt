/*
 * Pairs a numeric status with a text description of a web view error.
 */
package ru.cytador.tca.data.webview

data class WebViewError(
    val status: Int,
    val description: String
)
