package ru.cytador.tca.util.cache.data

/**
 * One row of an MBTiles metadata table.
 */
data class MetaDataCache(
    val name: String,
    val value: String
)
