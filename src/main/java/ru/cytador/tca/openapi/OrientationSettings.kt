/*
 * Holds a single nullable Boolean orientation flag that defaults to null.
 */
package ru.cytador.tca.openapi

data class OrientationSettings(
    val orientation: Boolean? = null
)
