/*
 * Tests the launch: the start screen's version text and buttons, and how first and later launches
 * set up the map store, the folder whose path goes into the map load preference. The store is kpo
 * under FileUtils.rootPath unless a chosen SD card holds it, and each launch makes sure its d,
 * hgt, s and v folders exist. When the saved store lies on a card that is absent, or a card holds
 * a kpo folder, a ChoiceDialog tagged choice_dialog asks where to load from. The tests click its
 * buttons and check the preference.
 */
package ru.cytador.tca

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cytador.tca.data.webview.MapSettings
import ru.cytador.tca.dialogs.ChoiceDialog
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    /**
     * These are the subfolders a store must have after every launch.
     */
    private val folders = listOf("d", "hgt", "s", "v")

    @Test
    fun launcherOpensStartScreen() {
        TestDevice.addDeviceStorage()
        val activity = TestDevice.launch().get()

        val version = activity.requireViewById<TextView>(R.id.currentVersion).text
        val next = activity.requireViewById<Button>(R.id.next_button).text
        val logs = activity.requireViewById<Button>(R.id.logs_button).text
        // Prints what the screen shows, so a failing assertion below can be read against the real
        // text.
        println("Start screen: version $version, buttons: $next, $logs")

        assertEquals(R.id.appUpdateFragment, TestDevice.currentDestination(activity))
        assertEquals(BuildConfig.APPLICATION_ID, activity.packageName)
        assertEquals("85124c3a", version)
        assertEquals(listOf("Далее", "Логи"), listOf(next, logs))
    }

    @Test
    fun firstLaunchCreatesConfigAndStore() {
        TestDevice.addDeviceStorage()
        TestDevice.launch()

        val store = File(FileUtils.rootPath, "kpo")
        assertEquals(store.path, SharedPreferencesHandler.getSharedMapLoadPreference())
        folders.forEach { assertTrue(it, File(store, it).isDirectory) }
        // The map settings are saved as JSON in a preference; the expected server host is the
        // address TestPage sends every request to.
        val config = Gson().fromJson(SharedPreferencesHandler.mapPreference, MapSettings.MapConfigFlavor::class.java)
        assertEquals("https://tca.local/", config.serverHost)
    }

    @Test
    fun laterLaunchRepairsStore() {
        TestDevice.addDeviceStorage()
        TestDevice.launch()
        val store = File(FileUtils.rootPath, "kpo")
        // delete works here because the first launch left v empty, so the next launch has to
        // create it again.
        File(store, "v").delete()

        TestDevice.launch()

        folders.forEach { assertTrue(it, File(store, it).isDirectory) }
        assertEquals(store.path, SharedPreferencesHandler.getSharedMapLoadPreference())
    }

    @Test
    fun storeOnMissingSdCardAsksAndFallsBackToDevice() {
        TestDevice.addDeviceStorage()
        TestDevice.launch()
        // No volume with this id is registered, so the saved store lies on a card that is not in
        // the phone.
        SharedPreferencesHandler.setMapsFolder("/storage/9999-0000/kpo")

        val activity = TestDevice.launch().get()
        val dialog = choiceDialog(activity)
        // Only the start of the message is checked.
        assertTrue(dialog.requireView().requireViewById<TextView>(R.id.text_dialog).text.startsWith("Нет SD карты"))

        // "OK": look again; still no card, so the question comes back
        dialog.requireView().requireViewById<Button>(R.id.choice_SD).performClick()
        TestDevice.idle()
        // "Отмена": load from the device
        choiceDialog(activity).requireView().requireViewById<Button>(R.id.choice_storage).performClick()
        TestDevice.idle()

        // After the OK click a new dialog was shown, which is why it was looked up again; its
        // other button sets the store on the device.
        assertEquals(File(FileUtils.rootPath, "kpo").path, SharedPreferencesHandler.getSharedMapLoadPreference())
    }

    @Test
    fun firstLaunchWithStoreOnSdCardLoadsFromSdWhenChosen() {
        TestDevice.addDeviceStorage()
        val sd = TestDevice.addSdCard()
        // and a card that has been taken out: its volume has no folder
        org.robolectric.Shadows.shadowOf(TestDevice.context.getSystemService(android.os.storage.StorageManager::class.java)).addStorageVolume(
            org.robolectric.shadows.StorageVolumeBuilder("EJECTED", File(sd.parentFile, "EJECTED"), "EJECTED",
                android.os.UserHandle.getUserHandleForUid(0), android.os.Environment.MEDIA_UNMOUNTED).build())
        // A kpo folder on the mounted card is what makes this launch ask where to load from.
        File(sd, "kpo").mkdirs()

        val activity = TestDevice.launch().get()
        val dialog = choiceDialog(activity)
        assertEquals("SD", dialog.requireView().requireViewById<Button>(R.id.choice_SD).text)
        dialog.requireView().requireViewById<Button>(R.id.choice_SD).performClick()
        TestDevice.idle()

        assertEquals(File(sd, "kpo").path, SharedPreferencesHandler.getSharedMapLoadPreference())
        // Choosing SD also creates the four subfolders on the card.
        folders.forEach { assertTrue(it, File(sd, "kpo/$it").isDirectory) }
    }

    /**
     * The cast fails when no fragment has this tag, so each call also checks that the dialog is
     * showing.
     */
    private fun choiceDialog(activity: android.app.Activity) =
        (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("choice_dialog") as ChoiceDialog
}
