/*
 * Requests GPS fixes once started and hands each one to onLocation. onLocation emits the raw
 * Location on the app's location flow and, on the IO dispatcher, stores it as JSON in the GPS
 * table. Both jobs run in the service's lifecycle scope, so they are cancelled when the service is
 * destroyed.
 */
package ru.cytador.tca.servicework.services

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.cytador.tca.util.ConvertLocationToMyLocation

/**
 * GPS fixes: each goes to the app's location flow and into the GPS table.
 */
class LocationService : StateService() {
    override val state get() = app.locationServiceLifecycleState

    private val listener = LocationListener { location -> onLocation(location) }

    /**
     * No permission check here; the annotation only silences lint, and without the location grant
     * requestLocationUpdates throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun startWork() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // A 1000 ms interval hint with no minimum distance, from the GPS provider alone; callbacks
        // arrive on the main looper.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
    }

    override fun stopWork() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
    }

    private fun onLocation(location: Location) {
        // Emitted in its own coroutine because emit may suspend, which the listener callback can't
        // do.
        lifecycleScope.launch { app.flowLocation.emit(location) }
        lifecycleScope.launch(Dispatchers.IO) {
            // Stores the MyLocationGps JSON with the fix time beside it; the last argument is
            // false for every fix from this service.
            app.repository.addGpsCoordinates(
                Gson().toJson(ConvertLocationToMyLocation.convert(location)), location.time, false
            )
        }
    }
}
