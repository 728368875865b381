/*
 * Bundles a UUID with string ev and data fields; data-class equality compares all three.
 */
package ru.cytador.tca.openapi

import java.util.UUID

data class Emit(
    val uuid: UUID,
    val ev: String,
    val data: String
)
