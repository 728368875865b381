package ru.cytador.tca.data.requestww

/**
 * A request of the web page as the router sees it.
 */
data class WebViewRequest(
    val type: String,
    val url: String,
    val method: String,
    val body: String,
    val headers: Map<String, String>,
    val trace: String,
    val enctype: String?,
    val isForMainFrame: Boolean,
    val isRedirect: Boolean,
    val hasGesture: Boolean
)
