package ru.cytador.tca

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {

    @Test
    fun launcherOpensStartScreen() {
        TestDevice.addDeviceStorage()
        val activity = TestDevice.launch().get()

        val version = activity.requireViewById<TextView>(R.id.currentVersion).text
        val next = activity.requireViewById<Button>(R.id.next_button).text
        val logs = activity.requireViewById<Button>(R.id.logs_button).text
        println("Start screen: version $version, buttons: $next, $logs")

        assertEquals(R.id.appUpdateFragment, TestDevice.currentDestination(activity))
        assertEquals("85124c3a", version)
        assertEquals(listOf("Далее", "Логи"), listOf(next, logs))
    }
}
