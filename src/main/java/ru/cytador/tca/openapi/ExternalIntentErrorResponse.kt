/*
 * Holds an optional error code and message; both default to null.
 */
package ru.cytador.tca.openapi

data class ExternalIntentErrorResponse(
    val code: String? = null,
    val message: String? = null,
)
