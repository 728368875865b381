package ru.cytador.tca

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * The phone the app runs on in the tests: its storage, and the app started from its launcher.
 */
object TestDevice {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The device's own storage, the one volume a phone without an SD card has. */
    fun addDeviceStorage() {
        val storage = context.getSystemService(StorageManager::class.java)
        shadowOf(storage).addStorageVolume(
            StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(), "device",
                android.os.UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build()
        )
    }

    /** Starts the launcher activity the manifest declares, as the home screen does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun currentDestination(activity: Activity): Int? =
        ((activity as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment)
            .navController.currentDestination?.id
}
