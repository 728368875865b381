/*
 * Base for the device services. Each subclass names the LiveData for its lifecycle state and does
 * its work in startWork and stopWork. A start action runs startWork once, guarded by working. A
 * stop action calls stopSelf, and onDestroy calls stopWork only if work had started. Each
 * lifecycle event posts the new state to that LiveData.
 */
package ru.cytador.tca.servicework.services

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import ru.cytador.tca.R
import ru.cytador.tca.TcaApp

/**
 * A device service the main screen starts with ACTION_START_SERVICE and stops with
 * ACTION_STOP_SERVICE; its lifecycle state goes to the app's LiveData.
 */
abstract class StateService : LifecycleService() {
    protected val app: TcaApp get() = application as TcaApp

    protected abstract val state: MutableLiveData<Lifecycle.State>

    protected abstract fun startWork()

    protected abstract fun stopWork()

    private var working = false

    override fun onCreate() {
        super.onCreate()
        // postValue works from any thread. States posted in quick succession may merge, so
        // observers then see only the latest.
        lifecycle.addObserver(LifecycleEventObserver { owner, _ -> state.postValue(owner.lifecycle.currentState) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The super call lets LifecycleService dispatch its start event before the action is
        // handled.
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            // A repeated start intent hits this guard, so startWork never registers listeners
            // twice.
            getString(R.string.ACTION_START_SERVICE) -> if (!working) {
                working = true
                startWork()
            }
            // stopSelf leads to onDestroy, where the work is undone.
            getString(R.string.ACTION_STOP_SERVICE) -> stopSelf()
        }
        // If the system kills the service, START_STICKY has it recreated with a null intent. A
        // null intent matches neither action, so the work does not restart.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stopping only after a start keeps stopWork from undoing something that never happened,
        // such as removing a receiver that was never registered.
        if (working) stopWork()
        working = false
        super.onDestroy()
    }
}
