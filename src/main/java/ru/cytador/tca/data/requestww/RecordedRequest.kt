/*
 * Has WebViewRequest's fields, except type is an enum and the frame, redirect and gesture flags
 * are absent.
 */
package ru.cytador.tca.data.requestww

data class RecordedRequest(
    val type: WebViewRequestType,
    val url: String,
    val method: String,
    val body: String,
    val headers: Map<String, String>,
    val trace: String,
    val enctype: String?
)
