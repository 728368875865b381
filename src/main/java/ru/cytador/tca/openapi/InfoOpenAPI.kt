package ru.cytador.tca.openapi

/**
 * Title and version of the app's API for the page.
 */
class InfoOpenAPI {
    val TITLE = "TCA Android API"
    val VERSION = "0.0.11"
}
