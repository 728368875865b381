/*
 * Carries a required URI plus an optional raw intent, action and type, each null by default.
 */
package ru.cytador.tca.openapi

data class ExternalIntentRequest(

    val uri: String,

    val rawIntent: String? = null,

    val action: String? = null,
    val type: String? = null,
)
