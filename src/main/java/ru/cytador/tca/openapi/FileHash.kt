/*
 * Pairs a hash algorithm name with its value; both strings are required.
 */
package ru.cytador.tca.openapi

data class FileHash (
    val algorithm: String,

    val value: String,
)
