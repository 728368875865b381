/*
 * Immutable storage status holding a load path, a name, an optional exist flag and three Long
 * sizes.
 */
package ru.cytador.tca.openapi

data class StatusStorage(
    val loadPath: String,
    val exist: Boolean? = null,
    val nameSD: String,
    val sizeFolder: Long,
    val totalSize: Long,
    val availableSize: Long
)
