/*
 * Wraps one azimuth reading, kept as a single float value.
 */
package ru.cytador.tca.data.device

data class CompassData(
    val azimuth: Float
)
