/*
 * Logs a debug message whenever the location service state becomes DESTROYED, observing only while
 * the fragment's view lifecycle is active.
 */
package ru.cytador.tca

import androidx.lifecycle.Lifecycle
import timber.log.Timber

internal fun MainFragmentBase.observeLocationServiceState() {
    val serviceState = app.locationServiceLifecycleState
    serviceState.observe(viewLifecycleOwner) {
        if (it == Lifecycle.State.DESTROYED) {
            Timber.d("Сервис локация разрушен")
        }
    }
}
