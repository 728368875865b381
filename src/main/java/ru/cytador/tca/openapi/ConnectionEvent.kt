package ru.cytador.tca.openapi

import java.util.UUID

/**
 * connection and code must be supplied; only data may be null, and it defaults to null.
 */
data class ConnectionEvent(


    val connection: UUID,

    val code: String,

    val data: String? = null
)
