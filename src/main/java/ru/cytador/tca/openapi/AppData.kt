/*
 * The Android ID, partner and three reactGitInfo strings, all non-null.
 */
package ru.cytador.tca.openapi

data class AppData(
    val androidID: String,
    val partner: String,
    val reactGitInfoLastTag: String,
    val reactGitInfoBranch: String,
    val reactGitInfoHash: String
)
