/*
 * Reports a move operation's procent progress together with a status string.
 */
package ru.cytador.tca.openapi

data class StatusMove(
    val procent: Int,
    val status: String
)
