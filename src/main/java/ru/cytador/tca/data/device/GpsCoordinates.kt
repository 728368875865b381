/*
 * Holds a location kept as a string, with a web flag.
 */
package ru.cytador.tca.data.device

data class GpsCoordinates(
    val location: String,
    val web: Boolean
)
