/*
 * Carries a single path string, the only field it has.
 */
package ru.cytador.tca.openapi

data class ImageExif(
    val path: String
)
