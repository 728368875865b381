package ru.cytador.tca.openapi

/**
 * What /createConnection connects to.
 */
data class Connect(
    val url: String
)
