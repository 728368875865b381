/*
 * Listens to the rotation-vector sensor while working and turns each reading into an azimuth in
 * degrees, from 0 up to but not including 360. Each azimuth is emitted on the app's azimuth flow.
 * Start and stop follow StateService. A device without the sensor registers nothing, so nothing is
 * emitted.
 */
package ru.cytador.tca.servicework.services

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The rotation-vector sensor, as the azimuth in degrees (0..360) on the app's azimuth flow.
 */
class CompassService : StateService() {
    override val state get() = app.compassServiceLifecycleState

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Fresh arrays for each event; a 9-element rotation matrix is the 3x3 form
            // getOrientation reads.
            val rotation = FloatArray(9)
            val orientation = FloatArray(3)
            SensorManager.getRotationMatrixFromVector(rotation, event.values)
            SensorManager.getOrientation(rotation, orientation)
            // orientation[0] is the azimuth in radians, from -π to π. Adding 360 and taking the
            // remainder maps -90° to 270°, while 90° stays 90°.
            app.flowAzimuth.tryEmit((Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun startWork() {
        val manager = getSystemService(SENSOR_SERVICE) as SensorManager
        manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Also runs when no sensor was found; then there is no registration to remove.
     */
    override fun stopWork() {
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(listener)
    }
}
