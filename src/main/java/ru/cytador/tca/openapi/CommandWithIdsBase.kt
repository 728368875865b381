package ru.cytador.tca.openapi

/**
 * payload strings are kept as given, including empty strings or duplicates.
 */
data class CommandWithIdsBase(

    val action: String,

    val type: String,

    val payload: List<String>
)
