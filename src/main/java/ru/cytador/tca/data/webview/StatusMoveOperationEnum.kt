/*
 * Codes a move operation reports, one for its start and the rest for specific outcomes.
 */
package ru.cytador.tca.data.webview

enum class StatusMoveOperationEnum{
    START_OPERATION,
    ERROR_SIZE,
    NOT_FOUND_SD,
    NOT_FOUND_ORIGIN_FOLDER,
    FOUND_TARGET_FOLDER,
    PROGRAM_ERROR,
    NO_NATIVE_SD
}
