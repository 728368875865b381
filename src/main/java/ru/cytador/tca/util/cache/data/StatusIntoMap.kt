/*
 * Three outcome values a caller can report: success, error or cancellation.
 */
package ru.cytador.tca.util.cache.data

enum class StatusIntoMap {
    SUCCESS,
    ERROR,
    CANCEL;
}
