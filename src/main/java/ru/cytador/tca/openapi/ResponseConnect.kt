/*
 * Holds a connection UUID; status and description are null unless given.
 */
package ru.cytador.tca.openapi

import java.util.UUID

data class ResponseConnect (
    val uuid: UUID,
    val status: String? = null,
    val description: String? = null
)
