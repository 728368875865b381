/*
 * Copies a platform Location into the MyLocation types. The first convert takes position,
 * accuracy, speed, bearing and time. The second wraps that result with an azimuth and battery
 * state.
 */
package ru.cytador.tca.util

import android.location.Location
import ru.cytador.tca.data.device.BatteryData
import ru.cytador.tca.servicework.MyLocation

object ConvertLocationToMyLocation {

    /**
     * Location getters return plain numbers, so none of the nullable fields comes out null here.
     */
    fun convert(location: Location): MyLocation.MyLocationGps = MyLocation.MyLocationGps(
        location.latitude,
        location.longitude,
        location.altitude,
        location.accuracy,
        location.speed,
        location.bearing,
        location.time
    )

    fun convert(location: Location, azimuth: Float, batteryData: BatteryData): MyLocation =
        MyLocation(convert(location), azimuth, batteryData)
}
