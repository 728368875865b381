package ru.cytador.tca.openapi

/**
 * Every reading is nullable with a null default, so callers must handle each one being absent.
 */
data class BatteryData(

    val batteryPct: Float? = null,

    val isCharging: Boolean? = null,

    val status: Int? = null,

    val health: Int? = null,

    val plugged: Int? = null,

    val temperature: Int? = null,

    val volt: Int? = null
)
