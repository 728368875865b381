/*
 * Pairs one permission name with a boolean status for it.
 */
package ru.cytador.tca.data.permission

data class PermissionCheck(
    val permission: String,
    val status: Boolean
)
