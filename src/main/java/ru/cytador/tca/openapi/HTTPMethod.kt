/*
 * Enumerates HTTP methods with their string value; only GET is defined.
 */
package ru.cytador.tca.openapi

enum class HTTPMethod(val value: String) {
    GET("GET")
}
