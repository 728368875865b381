package ru.cytador.tca

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.os.PowerManager
import android.os.Process
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.os.storage.StorageManager
import java.io.File
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * The phone the app runs on in the tests: its storage, and the app started from its launcher.
 */
object TestDevice {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The device's own storage, the one volume a phone without an SD card has. */
    fun addDeviceStorage() {
        val root = File(context.cacheDir.parentFile, "storage/emulated/0").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.addExternalDir(root.path)
        addVolume("emulated", root)
    }

    /** The phone is on a validated Wi-Fi network. */
    fun goOnline() {
        val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)!!
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** An SD card in the phone; returns its root. */
    fun addSdCard(): File {
        val root = File(context.cacheDir.parentFile, "storage/1A2B-3C4D").apply { mkdirs() }
        addVolume("1A2B-3C4D", root)
        return root
    }

    private fun addVolume(id: String, root: File) {
        org.robolectric.shadows.ShadowStatFs.registerStats(root, 100_000, 50_000, 50_000)
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(id, root, id, android.os.UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build()
        )
    }

    /** The user grants every permission the app asks for, and the special accesses. */
    fun grantAll() {
        android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "4e1f2a3b5c6d7e8f")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*(ru.cytador.tca.util.permissionListAllVersion +
                arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS)))
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, true)
    }

    /** Launches the app with everything granted and goes on from the start screen to the map. */
    fun openMainScreen(): Activity {
        addDeviceStorage()
        goOnline()
        grantAll()
        return launchToMain()
    }

    fun launchToMain(): Activity {
        val activity = launch().get()
        activity.requireViewById<android.view.View>(R.id.next_button).performClick()
        waitFor { currentDestination(activity) == R.id.mainFragment && mainFragment(activity)?.let { it.view != null && isReady(it) } == true }
        return activity
    }

    private class ExitCalled(val status: Int) : SecurityException()

    /** Runs block and returns the status it ends the process with, or null if it does not. */
    @Suppress("DEPRECATION", "removal")
    fun catchExit(block: () -> Unit): Int? {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ExitCalled(status)
            override fun checkPermission(perm: java.security.Permission) {}
        })
        try {
            block()
        } catch (e: ExitCalled) {
            return e.status
        } finally {
            System.setSecurityManager(previous)
        }
        return null
    }

    fun isReady(fragment: MainFragmentBase) = try { fragment.managerSSE; true } catch (e: UninitializedPropertyAccessException) { false }

    fun mainFragment(activity: Activity): MainFragmentBase? =
        ((activity as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as? MainFragmentBase

    /** Runs the main looper until the condition holds (background work posts to it; its clock moves on too), for 10 s at most. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }

    /** Starts the launcher activity the manifest declares, as the home screen does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        // the system creates the app's content providers at its start: androidx.startup's starts WorkManager
        if (!androidx.work.WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "ru.cytador.tca.production.androidx-startup")
        }
        // Each test has its own Application; the view-model factory keeps the first one it saw.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        lastController = controller
        idle()
        return controller
    }

    var lastController: ActivityController<Activity>? = null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun navController(activity: Activity) =
        ((activity as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment).navController

    fun currentDestination(activity: Activity): Int? = navController(activity).currentDestination?.id
}
