/*
 * Tests the permission screen that follows the start screen, and the main screen's check for
 * permissions that are withdrawn later. openPermissionScreen launches with device storage but no
 * grants, taps next, and waits for the list to lay out rows; row then finds a laid-out row by its
 * label. The tests grant through TestDevice.grantAll or the shadows, click buttons, and compare
 * started intents or navigation destinations. Three of the tests end by waiting for the main
 * fragment to become ready, because the screen moves on by itself once everything is granted.
 */
package ru.cytador.tca

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/**
 * row only searches the children the RecyclerView has laid out, and the 1000dp tall screen gives
 * room for the rows the tests look up, while the adapter holds 10 items.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PermissionScreenTest {

    private fun openPermissionScreen(): Activity {
        TestDevice.addDeviceStorage()
        val activity = TestDevice.launch().get()
        activity.requireViewById<View>(R.id.next_button).performClick()
        // waitFor runs the main looper until the list has at least one child, which row needs
        // before it can find anything.
        TestDevice.waitFor { (activity.findViewById<RecyclerView>(R.id.listView)?.childCount ?: 0) > 0 }
        return activity
    }

    private fun rows(activity: Activity) = activity.requireViewById<RecyclerView>(R.id.listView)

    private fun row(activity: Activity, label: String): View {
        val list = rows(activity)
        // first throws NoSuchElementException when no laid-out row shows that label.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.text_permission).text == label }
    }

    @Test
    fun listsPermissionsThenMovesOnWhenAllGranted() {
        val activity = openPermissionScreen()
        assertEquals(R.id.permissionLaunchFragment, TestDevice.currentDestination(activity))
        val geo = row(activity, "Геолокация")
        // The uncheck drawable shows the geolocation row as not yet granted.
        assertEquals(R.drawable.uncheck, shadowOf(geo.requireViewById<ImageView>(R.id.description_perm).drawable).createdFromResId)
        assertEquals(10, rows(activity).adapter!!.itemCount)

        TestDevice.grantAll()
        // isReady means managerSSE has been set, so this waits until the main screen has actually
        // started, not only until it has been navigated to.
        TestDevice.waitFor { TestDevice.mainFragment(activity)?.let { TestDevice.isReady(it) } == true }
    }

    @Test
    fun grantButtonOpensSettingsInOrder() {
        val activity = openPermissionScreen()
        val button = activity.requireViewById<View>(R.id.perm_button)
        // Each call consumes one started intent, so the checks below see the intents in the order
        // the clicks started them.
        val started = { shadowOf(activity).nextStartedActivity.action }
        // The errored app-op makes all-files access count as not granted, so the button still asks
        // for it after battery optimisation.
        shadowOf(activity.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), activity.packageName,
            android.app.AppOpsManager.MODE_ERRORED)

        button.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started())

        shadowOf(activity.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(activity.packageName, true)
        button.performClick()
        // Once battery optimisation is ignored, the next click moves on to all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started())

        TestDevice.grantAll()
        button.performClick()
        // With every permission and access granted, the button opens the app's details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started())

        activity.requireViewById<View>(R.id.exit_button).performClick()
        // The exit button kills the app's own process, which ShadowProcess records instead of
        // ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        // the screen's poll still sees the grants and moves on: let it, so its main screen starts in this test
        TestDevice.waitFor { TestDevice.mainFragment(activity)?.let { TestDevice.isReady(it) } == true }
    }

    @Test
    fun infoIconsOpenExplanationDialogs() {
        val activity = openPermissionScreen()
        row(activity, "Геолокация").requireViewById<View>(R.id.description_info).performClick()
        TestDevice.idle()
        assertEquals(R.id.geoPermissionDialog, TestDevice.currentDestination(activity))
        // popBackStack closes the dialog, so the list is showing again for the second info icon.
        TestDevice.navController(activity).popBackStack()
        TestDevice.idle()

        row(activity, "Память").requireViewById<View>(R.id.description_info).performClick()
        TestDevice.idle()
        assertEquals(R.id.memoryPermissionDialog, TestDevice.currentDestination(activity))

        // back from the settings with everything granted while the dialog is open
        TestDevice.grantAll()
        // Pausing and resuming the activity is what returning from the settings app does. The
        // screen then sees the grants and moves on, even with the dialog still on top.
        TestDevice.lastController!!.pause().stop().start().resume()
        TestDevice.waitFor { TestDevice.mainFragment(activity)?.let { TestDevice.isReady(it) } == true }
    }

    @Test
    fun mainScreenAsksForPermissionsTakenAway() {
        val activity = TestDevice.openMainScreen()
        // CAMERA is withdrawn after the main screen is up, and the pause and resume below make the
        // app check its permissions again.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA)
        val controller = TestDevice.lastController!!
        controller.pause().stop()
        controller.start().resume()
        TestDevice.idle()
        // The main screen responds by opening the permissions dialog.
        assertEquals(R.id.permissionsDialog, TestDevice.currentDestination(activity))
    }
}
