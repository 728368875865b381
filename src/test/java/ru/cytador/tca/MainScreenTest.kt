/*
 * Tests the main screen's WebView host through TestPage. The tests cover the page served from
 * memory, the router's replies and errors, the event stream, settings that persist across
 * launches, window controls, the error frame, external intents and downloads. Calls reach the app
 * either as route requests (call and request) or directly through the JavaScript bridge object
 * (bridge), and several tests check that both give the same effect. Robolectric shadows report
 * what the app did: the last loaded URL, started and stopped components, dialogs and toasts.
 * looperFor moves the main looper's clock for work the app posts with a delay.
 */
package ru.cytador.tca

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceResponse
import android.widget.EditText
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.cytador.tca.openapi.BrightnessData
import ru.cytador.tca.openapi.DataLight
import ru.cytador.tca.openapi.ExternalIntentRequest
import ru.cytador.tca.openapi.MapSettings
import ru.cytador.tca.openapi.OrientationSettings
import ru.cytador.tca.web.WebMapController
import ru.cytador.tca.web.WebViewInterface

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun open() = TestPage(TestDevice.openMainScreen())

    private fun looperFor(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Enters a host in the change-host dialog that the page opens. */
    private fun enterHost(page: TestPage, host: String) {
        // Android runs JavaScript interface calls off the main thread, so the bridge method runs
        // on its own thread; join waits for it so the dialog it posts is queued before idle runs
        // it.
        Thread { page.bridge.setWebappHost() }.apply { start(); join() }
        TestDevice.idle()
        // The dialog's view is the EditText the host is typed into, and the positive button
        // applies it.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        (shadowOf(dialog).view as EditText).setText(host)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
    }

    @Test
    fun mainScreenServesWebAppFromMemory() {
        val page = open()
        val webView = shadowOf(page.webView)
        // The first load is the in-memory origin, not a network host.
        assertEquals("https://tca.local/", webView.lastLoadedUrl)
        assertTrue(webView.webViewClient is WebMapController)
        assertTrue(webView.getJavascriptInterface("Android") is WebViewInterface)
        assertTrue(webView.webChromeClient is SettingsLinkWebChromeClient)
        // the location goes to the app's own page only
        val allowed = mutableListOf<Boolean>()
        // The prompt is answered for two origins; only the app's own origin gets true.
        listOf("https://tca.local/", "https://maps.example/").forEach { origin ->
            webView.webChromeClient!!.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> allowed.add(allow) }
        }
        assertEquals(listOf(true, false), allowed)
        // Font files are unpacked into the cache folder by the time the screen is open.
        assertTrue(File(page.activity.cacheDir, "unzipped/_fonts/_fonts/Regular/0-255.fnt").isFile)

        val index = page.request("/")!!
        assertTrue(TestPage.read(index.data).contains("<title>TCA</title>"))
    }

    @Test
    fun routerAnswersItsRoutesAndErrors() {
        val page = open()
        val version = JsonParser.parseString(page.call("version")).asJsonObject
        // The route's reply is JSON with a title field.
        assertEquals("TCA Android API", version["title"].asString)
        // a handler that throws (no body to read) answers 500 with the error
        val failed = page.request("/android/setScreenMode")!!
        assertEquals(500, failed.statusCode)
        assertTrue(TestPage.read(failed.data).contains("NullPointerException"))
        // a route the router does not know is left to the other routes
        val unknown = ru.cytador.tca.openapi.Routing(page.bridge).routingRequest(TestPage.Request("https://tca.local/android/nothing"))
        // The router's own reply for the unknown route is a 501 response.
        assertEquals(501, unknown!!.statusCode)
    }

    @Test
    fun eventStreamCarriesBackPress() {
        val page = open()
        val events = page.Events()
        // The events response is a server-sent event stream; a back press is delivered into it as
        // a pressOnBackButton event.
        assertEquals("text/event-stream", events.response.mimeType)
        (page.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        events.await("pressOnBackButton")
    }

    @Test
    fun leavingBeforeTheMapLoads() {
        TestDevice.addDeviceStorage()
        // Storage and permissions are granted so the start screen offers the next button that
        // leads to the map screen.
        TestDevice.grantAll()
        val controller = TestDevice.launch()
        // The callbacks are registered non-recursively on the nav host's child fragment manager,
        // where the map screen's fragment lives.
        val activity = controller.get() as androidx.fragment.app.FragmentActivity
        // back, then the screen closes, as soon as the map screen's view is there: its web view has not started
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!.childFragmentManager
            .registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment, v: View, state: android.os.Bundle?) {
                    // postAtFrontOfQueue puts the teardown ahead of every message already queued,
                    // so the activity is destroyed before the map screen's web view starts.
                    if (f !is MainFragmentBase) return
                    (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                    android.os.Handler(android.os.Looper.getMainLooper()).postAtFrontOfQueue { controller.pause().stop().destroy() }
                }
            }, false)
        activity.requireViewById<View>(R.id.next_button).performClick()
        // The test passes if the activity reaches destroyed without an exception.
        TestDevice.waitFor { activity.isDestroyed }
    }

    @Test
    fun appInformationRoutesAnswerJson() {
        val page = open()
        val info = JsonParser.parseString(page.call("getAppInformation")).asJsonObject
        // sdkInt is reported as a string inside androidData.
        assertEquals("35", info["androidData"].asJsonObject["sdkInt"].asString)
        // The route and the bridge give the same JSON, compared after re-serializing the parsed
        // route reply with Gson.
        assertEquals(page.bridge.getAppInformation(), Gson().toJson(info))
        val kpo = JsonParser.parseString(page.call("getKpoFolder")).asJsonObject
        // The kpo folder is reported under external storage.
        assertEquals(File(Environment.getExternalStorageDirectory(), "kpo").path, kpo["path"].asString)
    }

    @Test
    fun mapSettingsAreReadBackAndHostLoadsOnNextStart() {
        val page = open()
        // crosshover is true before any settings are saved.
        assertEquals(true, Gson().fromJson(page.call("getMapSettings"), MapSettings::class.java).crosshover)
        page.call("setMapSettings", MapSettings(crosshover = false, zoom = 5.0, mapPath = "/maps", serverHost = "https://tca.example/"))
        val settings = Gson().fromJson(page.call("getMapSettings"), MapSettings::class.java)
        assertEquals(5.0, settings.zoom!!, 0.0)
        page.bridge.setMapSettings(Gson().toJson(settings.copy(zoom = 7.0)))
        // Settings set through the bridge are read back the same as those set by route: zoom is
        // 7.0 after the second save.
        assertEquals(7.0, Gson().fromJson(page.bridge.getMapSettings(), MapSettings::class.java).zoom!!, 0.0)

        val next = TestPage(TestDevice.launchToMain())
        // The saved serverHost is loaded only by the next launch instead of the in-memory origin.
        assertEquals("https://tca.example/", shadowOf(next.webView).lastLoadedUrl)
        enterHost(next, "https://tca.example:8443/")
        // Changing the host keeps the other saved settings: crosshover stays false and mapPath
        // stays "/maps".
        assertEquals(false to "/maps", Gson().fromJson(next.call("getMapSettings"), MapSettings::class.java).let { it.crosshover to it.mapPath })
    }

    @Test
    fun hostDialogAcceptsOriginAndRefusesMalformed() {
        val page = open()
        // Text without a scheme is refused with a toast and nothing is loaded.
        enterHost(page, "tca")
        assertEquals("Неверный формат", ShadowToast.getTextOfLatestToast())
        enterHost(page, "https://tca.example:8443/")
        // A well-formed origin is loaded at once and kept in mapPreference.
        assertEquals("https://tca.example:8443/", shadowOf(page.webView).lastLoadedUrl)
        assertTrue(ru.cytador.tca.util.SharedPreferencesHandler.mapPreference.contains("https://tca.example:8443/"))
    }

    @Test
    fun screenRoutesSetKeepOnOrientationBrightnessAndGpsButton() {
        val page = open()
        val window = page.activity.window
        page.call("setScreenMode", DataLight(light = true))
        // The keep-screen-on flag is checked only after the clock moves, since its change lands on
        // the window later.
        looperFor(3)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        page.bridge.setWindow(false)
        looperFor(3)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // With location turned off, the gps button becomes visible once the looper runs.
        shadowOf(page.activity.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(false)
        looperFor(3)
        assertEquals(View.VISIBLE, page.activity.requireViewById<View>(R.id.gps).visibility)

        page.call("setOrientationApp", OrientationSettings(orientation = false))
        // orientation false gives landscape, and the bridge's "vertical" gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.requestedOrientation)
        page.bridge.appSetOrientation("vertical")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)
        page.call("changeScreenBrightness", BrightnessData(50))
        TestDevice.idle()
        // The value is a percentage: 50 becomes window brightness 0.5.
        assertEquals(0.5f, window.attributes.screenBrightness, 0.001f)
        // A negative value gets an empty reply; the window is not checked after it.
        assertEquals("", page.call("changeScreenBrightness", BrightnessData(-5)))
        page.call("openDisplaySettings")
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
        page.bridge.openDisplaySettings()
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
    }

    @Test
    fun appControlGoesHomeAndEnds() {
        val page = open()
        page.call("hideApp")
        assertTrue(shadowOf(page.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // The route and the bridge both start an intent with the home category.
        page.bridge.buttonHome()
        assertTrue(shadowOf(page.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        // catchExit returns the exit code appTerminate ends with, here 0, and the app also stops
        // one of its services.
        val exit = TestDevice.catchExit { page.bridge.appTerminate() }
        assertEquals(0, exit)
        val stopped = shadowOf(page.activity).nextStoppedService
        assertTrue(stopped.component!!.className.startsWith("ru.cytador.tca.servicework.services."))
    }

    @Test
    fun listedHttpErrorShowsErrorFrameToSend() {
        val page = open()
        val request = TestPage.Request("https://tca.local/")
        // A 502 for the app's own origin replaces the web view with the error frame.
        page.client.onReceivedHttpError(page.webView, request, WebResourceResponse("", "", 502, "Bad Gateway", null, null))
        TestDevice.idle()
        assertEquals(View.VISIBLE, page.activity.requireViewById<View>(R.id.error_frame).visibility)
        assertEquals(View.GONE, page.webView.visibility)

        page.activity.requireViewById<View>(R.id.send_developer).performClick()
        val text = shadowOf(page.activity).nextStartedActivity
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared report names the host and the reason phrase of the failed response.
        assertTrue(text.contains("tca.local") && text.contains("Bad Gateway"))
    }

    @Test
    fun externalOpenStartsIntentAndAnswers() {
        val page = open()
        // The route answers with an empty string and starts the intent with the URI as its data.
        assertEquals("", page.call("externalOpen", ExternalIntentRequest(uri = "geo:0,0?q=1", action = Intent.ACTION_VIEW)))
        assertEquals("geo:0,0?q=1", shadowOf(page.activity).nextStartedActivity.dataString)
        page.call("externalOpen", ExternalIntentRequest(uri = "https://example.org/report.pdf", type = "application/pdf"))
        assertEquals("https://example.org/report.pdf" to "application/pdf", shadowOf(page.activity).nextStartedActivity.let { it.dataString to it.type })
        // an intent string keeps to the listed actions too
        page.call("externalOpen", ExternalIntentRequest(uri = "", rawIntent = "intent:#Intent;action=android.settings.SETTINGS;end"))
        // The SETTINGS action from the intent string is not kept; the started intent uses
        // ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(page.activity).nextStartedActivity.action)
        assertEquals("", page.call("changeLoadMapPath"))
    }

    @Test
    fun pageDownloadsAreSaved() {
        val page = open()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // A data URL is saved straight into Downloads, named with a tca_ prefix and an extension
        // taken from the MIME type.
        shadowOf(page.webView).downloadListener.onDownloadStart("data:image/png;base64,iVBORw0K", null, null, "image/png", 6)
        assertTrue(downloads.list()!!.any { it.startsWith("tca_") && it.endsWith(".png") })

        // A blob URL cannot be read natively, so the page is made to run script that posts the
        // blob back to getBase64FromBlobData.
        shadowOf(page.webView).downloadListener.onDownloadStart("blob:https://tca.local/1", null, null, "application/pdf", 4)
        assertTrue(shadowOf(page.webView).lastLoadedUrl.contains("Android.getBase64FromBlobData"))
        // The bridge call is made here by hand with a data URL, as that script would make it.
        page.bridge.getBase64FromBlobData("data:application/pdf;base64,JVBERg==")
        // Exactly one PDF file is saved in Downloads, and it holds the decoded bytes.
        assertEquals("%PDF", downloads.listFiles()!!.single { it.name.endsWith(".pdf") }.readText())
    }
}
