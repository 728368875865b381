package ru.cytador.tca.openapi

/**
 * light and timeout are independent nullables, so a timeout can be set without light.
 */
data class DataLight(

    val light: Boolean? = null,

    val timeout: Int? = null
)
