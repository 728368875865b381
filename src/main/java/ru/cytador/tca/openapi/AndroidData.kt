/*
 * Android build fields kept as strings; only kernelVersion may be null.
 */
package ru.cytador.tca.openapi

data class AndroidData(
    val sdkInt: String,
    val kernelVersion: String?,
    val release: String,
    val codename: String,
    val baseOs: String,
    val securityPatch: String
)
