/*
 * The three states a move can report: success, failure or still working.
 */
package ru.cytador.tca.data.webview

enum class StatusMoveEnum{
    SUCCESS,FAIL,WORK
}
