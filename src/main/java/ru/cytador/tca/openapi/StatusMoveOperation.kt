/*
 * Wraps the single status string of a move operation.
 */
package ru.cytador.tca.openapi

data class StatusMoveOperation(
    val status: String
)
