/*
 * Holds one SMS record's fields, each nullable and defaulting to null.
 */
package ru.cytador.tca.openapi

data class SmsMessage(
    val address: String? = null,
    val number: String? = null,
    val text: String? = null,
    val date: String? = null,
    val type: String? = null,
)
