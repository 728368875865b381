package ru.cytador.tca.openapi

/**
 * No field has a default, and data-class equality compares all three strings.
 */
data class DataOpenAPI(

    val title: String,

    val version: String,

    val openapi: String
)
