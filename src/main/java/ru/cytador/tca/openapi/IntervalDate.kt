package ru.cytador.tca.openapi

/**
 * Epoch milliseconds, both ends included.
 */
data class IntervalDate(
    val startDate: Long,
    val stopDate: Long
)
