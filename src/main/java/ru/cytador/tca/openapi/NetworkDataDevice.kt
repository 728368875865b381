/*
 * Groups four required string identifiers for a device; none may be null.
 */
package ru.cytador.tca.openapi

data class NetworkDataDevice(
    val idWifi: String,
    val idTelephony: String,
    val idSerialNo: String,
    val idApp: String
)
