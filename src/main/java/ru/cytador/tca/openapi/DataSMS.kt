/*
 * Carries an id, number and text, each nullable and defaulting to null.
 */
package ru.cytador.tca.openapi

data class DataSMS(
    val id: String? = null,
    val number: String? = null,
    val text: String? = null
)
