/*
 * Wraps a single string data field in a data class compared by value.
 */
package ru.cytador.tca.openapi

data class EmitWithAckResult(
    val data: String
)
