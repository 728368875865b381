package ru.cytador.tca.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * Registers with the export flags where the platform takes them (API 33 and later).
 */
fun Context.registerReceiverWithVersion(receiver: BroadcastReceiver, filter: IntentFilter, flags: Int) {
    if (VersionApiUtil.moreEqualApiTIRAMISU()) {
        registerReceiver(receiver, filter, flags)
    } else {
        registerReceiver(receiver, filter)
    }
}
