/*
 * The kinds of recorded request; FETCH is the only one defined.
 */
package ru.cytador.tca.data.requestww

enum class WebViewRequestType {
    FETCH
}
