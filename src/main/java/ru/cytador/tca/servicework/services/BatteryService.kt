/*
 * Turns battery broadcasts into BatteryData and emits them on the app's battery flow while the
 * service works. StateService runs startWork once on the start action, which registers the
 * receiver. It runs stopWork on destroy, which unregisters it. Any extra missing from the intent
 * is read as -1.
 */
package ru.cytador.tca.servicework.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import ru.cytador.tca.data.device.BatteryData

/**
 * Battery broadcasts, as BatteryData on the app's battery flow.
 */
class BatteryService : StateService() {
    /**
     * Points StateService at the battery LiveData, so this service's lifecycle states are posted
     * there.
     */
    override val state get() = app.batteryServiceLifecycleState

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Example: level 45 with scale 50 gives 90%. A missing or zero scale leaves batteryPct
            // null instead of dividing by zero or giving a negative value.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // tryEmit is used because onReceive runs outside any coroutine and cannot suspend.
            app.flowBatteryData.tryEmit(
                BatteryData(
                    batteryPct = if (scale > 0) level * 100f / scale else null,
                    isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL,
                    status = status,
                    health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1),
                    plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                    temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                    volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
                )
            )
        }
    }

    override fun startWork() {
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
        // once, not only on the next change.
        registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun stopWork() {
        // Matches the registration in startWork; StateService calls this only after startWork has
        // run.
        unregisterReceiver(receiver)
    }
}
