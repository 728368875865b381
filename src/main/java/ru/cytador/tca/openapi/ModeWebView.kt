/*
 * Carries a single optional mode flag, which is null when not given.
 */
package ru.cytador.tca.openapi

data class ModeWebView(
    val mode: Boolean? = null
)
