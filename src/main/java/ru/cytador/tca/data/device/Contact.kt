/*
 * Pairs a contact name with its number, both plain strings.
 */
package ru.cytador.tca.data.device

data class Contact(
    val name: String,
    val number: String
)
