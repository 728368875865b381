/*
 * Pairs an event name and its string data with a connection UUID.
 */
package ru.cytador.tca.openapi

import java.util.UUID

data class OnAny(
    val connection: UUID,
    val ev: String,
    val data: String
)
