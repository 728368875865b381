package ru.cytador.tca.openapi

/**
 * The only field defaults to null, so Azimuth() with no reading is valid.
 */
data class Azimuth(

    val azimuth: Float? = null
)
