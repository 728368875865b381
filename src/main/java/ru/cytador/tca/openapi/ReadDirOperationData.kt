/*
 * Wraps a list of path strings; equality compares the list contents.
 */
package ru.cytador.tca.openapi

data class ReadDirOperationData(
    val paths: List<String>
)
