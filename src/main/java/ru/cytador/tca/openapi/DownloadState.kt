/*
 * Each constant carries a string value, and that value can differ from the constant's name, e.g.
 * INPROGRESS maps to "inProgress".
 */
package ru.cytador.tca.openapi

enum class DownloadState(val value: String) {
    QUEUED("queued"),
    INPROGRESS("inProgress"),
    COMPLETED("completed"),
    FAILED("failed"),
    CANCELED("canceled")
}
