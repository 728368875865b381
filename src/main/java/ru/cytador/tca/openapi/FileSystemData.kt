/*
 * Pairs a mount string with a map path; neither field may be null.
 */
package ru.cytador.tca.openapi

data class FileSystemData(

    val mount: String,

    val mapPath: String,

)
