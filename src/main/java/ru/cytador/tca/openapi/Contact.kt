package ru.cytador.tca.openapi

/**
 * Both fields are optional, so a Contact with neither a name nor a number can be constructed.
 */
data class Contact(

    val name: String? = null,

    val number: String? = null
)
