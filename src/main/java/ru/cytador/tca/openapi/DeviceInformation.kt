/*
 * Holds eleven required, non-null device description strings; none has a default, so every one
 * must be supplied.
 */
package ru.cytador.tca.openapi

data class DeviceInformation(
    val model: String,
    val manufacture: String,
    val hardware: String,
    val buildId: String,
    val brand: String,
    val host: String,
    val display: String,
    val fingerprint: String,
    val product: String,
    val device: String,
    val time: String
)
