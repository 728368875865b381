package ru.cytador.tca.data

/**
 * Holds the SD card storage path and a URI kept as a string.
 */
data class SdCardData(
    val pathStorage: String, // путь к SD карте
    val sdUri : String
)
