/*
 * Holds one path as a string; there are no other fields.
 */
package ru.cytador.tca.openapi

data class KpoPathData(
    val path: String
)
