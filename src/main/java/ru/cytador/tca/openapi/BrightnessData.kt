package ru.cytador.tca.openapi

/**
 * value is required and non-null, unlike the optional fields in most models here.
 */
data class BrightnessData(

    val value: Int
)
