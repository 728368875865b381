/*
 * Launches a loop in the given scope that waits one second, then reapplies the screen mode and
 * rechecks permission settings at a resource-defined interval.
 */
package ru.cytador.tca

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cytador.tca.util.Constants

internal fun MainFragmentBase.lifecycleFunc(scope: CoroutineScope) {
    scope.launch {
        delay(1000L)
        // Ends only when the scope is cancelled at one of the delays.
        while (true) {
            setScreenMode(screenFlag)
            permissionSettingsCheck()
            delay(Constants.getResourceInt(R.integer.PERMISSION_CHECK_CHOICE_LOAD_MAP).toLong())
        }
    }
}
