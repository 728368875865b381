package ru.cytador.tca.servicework

import ru.cytador.tca.data.device.BatteryData

/**
 * A fix as the page receives it, with the azimuth and battery state of that moment.
 */
data class MyLocation(
    val gps: MyLocationGps,
    val azimuth: Float,
    val battery: BatteryData
) {
    /**
     * A fix as it is stored in the GPS table and sent on the location event.
     */
    data class MyLocationGps(
        val latitude: Double?,
        val longitude: Double?,
        val altitude: Double?,
        val accuracy: Float?,
        val speed: Float?,
        val bearing: Float?,
        val time: Long?
    )
}
