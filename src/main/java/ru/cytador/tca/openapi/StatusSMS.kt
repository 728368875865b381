/*
 * Pairs an optional SMS id with an optional boolean status, both null by default.
 */
package ru.cytador.tca.openapi

data class StatusSMS(
    val id: String? = null,
    val status: Boolean? = null,
)
