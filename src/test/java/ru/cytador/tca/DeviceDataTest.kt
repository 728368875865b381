/*
 * Exercises the device-data paths of the main screen under Robolectric. It covers the location,
 * battery and compass services feeding the page, the GPS track routes over the Room store,
 * contacts, and SMS. Robolectric does not run started services by itself, so runStartedServices
 * pops each start intent and runs that service by hand. Fixes, sensor events, broadcasts and
 * content providers are simulated, and results are read from the page's event stream or from the
 * repository.
 */
package ru.cytador.tca

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import ru.cytador.tca.openapi.DataSMS
import ru.cytador.tca.openapi.IntervalDate
import ru.cytador.tca.openapi.StatusSMS

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {
    private val app get() = RuntimeEnvironment.getApplication() as TcaApp

    /** The system starts the services the main screen asked for. */
    private fun runStartedServices(activity: Activity): List<String> {
        val started = mutableListOf<String>()
        // The loop re-checks after each service runs, so a service started by another service is
        // run too. startId counts up from 1.
        while (true) {
            val intent = shadowOf(activity).nextStartedService ?: break
            // Only the simple class name is kept, for the assertions.
            started.add(intent.component!!.className.substringAfterLast('.'))
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<android.app.Service>, intent)
                .create().startCommand(0, started.size)
        }
        return started
    }

    /** Rows of the GPS table, read off the main thread as Room requires. */
    private fun gpsRows() = java.util.concurrent.Executors.newSingleThreadExecutor()
        .submit<Int> { app.repository.getAllGpsCoordinates().size }.get()

    /** A fix, a second after the one before (the service asks for one a second). */
    private fun fix(lat: Double, lon: Double, time: Long): Location {
        // The main looper is advanced before the timestamp is taken, so each fix is newer than the
        // one before.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        return Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.time = time
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
    }

    @Test
    fun servicesFeedLocationBatteryAndAzimuthToThePage() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // The sensor is registered before the main screen opens, so the compass service can find
        // it.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()

        // The services are expected to start in this order.
        assertEquals(listOf("LocationService", "BatteryService", "CompassService"), runStartedServices(page.activity))
        assertEquals(Lifecycle.State.STARTED, app.locationServiceLifecycleState.value)

        val locations = page.activity.getSystemService(LocationManager::class.java)
        shadowOf(locations).simulateLocation(fix(55.75, 37.61, 1000L))
        val sent = JsonParser.parseString(events.await("location")).asJsonObject
        assertEquals(55.75, sent["latitude"].asDouble, 1e-9)

        // A level of 40 on a scale of 80 should give 50 percent.
        page.activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val battery = JsonParser.parseString(events.await("battery")).asJsonObject
        assertEquals(50f, battery["batteryPct"].asFloat, 0.01f)
        assertTrue(battery["isCharging"].asBoolean)

        // a quarter turn about the vertical axis
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).setTimestamp(1).build())
        assertEquals(270f, JsonParser.parseString(events.await("azimuth")).asJsonObject["azimuth"].asFloat, 0.1f)

    }

    @Test
    fun trackRoutesAnswerStoredPointsAndClearThem() {
        val page = TestPage(TestDevice.openMainScreen())
        runStartedServices(page.activity)
        val locations = page.activity.getSystemService(LocationManager::class.java)
        shadowOf(locations).simulateLocation(fix(55.0, 37.0, 1000L))
        shadowOf(locations).simulateLocation(fix(56.0, 38.0, 2000L))
        // Fixes are stored asynchronously, so the test waits for both rows.
        TestDevice.waitFor { gpsRows() == 2 }

        // Only the fix at time 2000 falls between 1500 and 2500. Its location is a JSON string
        // inside the JSON answer, so it is parsed twice.
        val interval = JsonParser.parseString(page.call("getIntervalGeoLocation", IntervalDate(1500L, 2500L))).asJsonArray
        assertEquals(1, interval.size())
        assertEquals(56.0, JsonParser.parseString(interval[0].asJsonObject["location"].asString).asJsonObject["latitude"].asDouble, 0.0)

        // Whole-number coordinates are expected written without a fraction, as "55" rather than
        // "55.0".
        val gpx = page.call("getIntervalGpxFile", IntervalDate(0L, 3000L))
        assertTrue(gpx, gpx.contains("<trkpt lat=\"55\" lon=\"37\">") && gpx.contains("<trkpt lat=\"56\" lon=\"38\">"))
        // The GPX is also expected to be offered through a chooser.
        TestDevice.waitFor { shadowOf(page.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page.activity).nextStartedActivity.action)

        // getAllLocation answers both points and then empties the table, so the next call returns
        // "[]".
        assertEquals(2, JsonParser.parseString(page.call("getAllLocation")).asJsonArray.size())
        TestDevice.waitFor { gpsRows() == 0 }
        assertEquals("[]", page.call("getAllLocation"))

        shadowOf(locations).simulateLocation(fix(57.0, 39.0, 3000L))
        TestDevice.waitFor { gpsRows() == 1 }
        page.call("deleteAllLocation")
        TestDevice.waitFor { gpsRows() == 0 }
        // A fix after deleteAllLocation is still stored, which shows recording goes on.
        shadowOf(locations).simulateLocation(fix(58.0, 40.0, 4000L))
        TestDevice.waitFor { gpsRows() == 1 }
        // an answer that cannot be written keeps the points, and a track that cannot be sent closes its answer
        class Broken : java.io.OutputStream() {
            /**
             * Volatile because close runs on the worker thread while waitFor reads the flag on the
             * test thread.
             */
            @Volatile var closed = false
            override fun write(b: Int) = throw java.io.IOException("page gone")
            override fun close() { closed = true }
        }
        val points = Broken()
        // Every write fails, yet the stream should still be closed and the row kept.
        page.fragment.loadAllGPS(points)
        TestDevice.waitFor { points.closed }
        assertEquals(1, gpsRows())
        val track = Broken()
        page.fragment.getIntervalGpx(IntervalDate(0L, 5000L), track)
        TestDevice.waitFor { track.closed }
        page.bridge.deleteGPS()
        TestDevice.waitFor { gpsRows() == 0 }
    }

    @Test
    fun contactsReachThePage() {
        // A contact with no name is expected as "".
        TestProvider.install(ContactsContract.AUTHORITY, listOf(
            mapOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to "Иван", ContactsContract.CommonDataKinds.Phone.NUMBER to "+79000000001"),
            mapOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to null, ContactsContract.CommonDataKinds.Phone.NUMBER to "+79000000009")))
        val page = TestPage(TestDevice.openMainScreen())
        val expected = "[{\"name\":\"Иван\",\"number\":\"+79000000001\"},{\"name\":\"\",\"number\":\"+79000000009\"}]"

        assertEquals(expected, page.call("getContactBook"))
        assertEquals(expected, page.bridge.getContactsList())
        // getContactList returns nothing and pushes the list into the page through
        // sendContactBook.
        page.bridge.getContactList()
        TestDevice.idle()
        assertEquals("sendContactBook($expected)", shadowOf(page.webView).lastEvaluatedJavascript)
    }

    @Test
    fun smsIsSentReceivedAndRead() {
        // Only the "<TC" message is expected back from getAllSMS.
        TestProvider.install("sms", listOf(
            mapOf(Telephony.Sms.ADDRESS to "+79000000002", Telephony.Sms.PERSON to null, Telephony.Sms.DATE to "1000", Telephony.Sms.BODY to "<TC old", Telephony.Sms.TYPE to "1"),
            mapOf(Telephony.Sms.ADDRESS to "+79000000003", Telephony.Sms.PERSON to null, Telephony.Sms.DATE to "2000", Telephony.Sms.BODY to "hello", Telephony.Sms.TYPE to "1")))
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()

        page.call("sendSMS", DataSMS("1", "+79000000001", "<TC one"))
        val first = shadowOf(page.activity.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("<TC one", first.text)
        page.call("sendSMS", DataSMS("2", "+79000000001", "<TC two"))
        val second = shadowOf(page.activity.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        // The sent intents fire in reverse order. The ids are sorted before comparing because
        // delivery order is not fixed.
        second.sentIntent.send(page.activity, Activity.RESULT_OK, null)
        first.sentIntent.send(page.activity, Activity.RESULT_OK, null)
        TestDevice.waitFor { events.all("sensStatusSms").size == 2 }
        // each status carries its own message's id
        assertEquals(listOf("1", "2"), events.all("sensStatusSms").map { Gson().fromJson(it, StatusSMS::class.java).id }.sortedBy { it })

        page.activity.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("79001234567", "<TC hi")))
            .putExtra("format", "3gpp"))
        val received = JsonParser.parseString(events.await("receiverSms")).asJsonObject
        assertEquals("<TC hi", received["text"].asString)

        // the page has closed its stream when the next one comes: the app goes on
        events.response.data.close()
        // This SMS arrives after the page's stream is closed. The test expects managerSSE to stop
        // its input stream and the app to go on.
        page.activity.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("79001234567", "<TC again")))
            .putExtra("format", "3gpp"))
        TestDevice.waitFor { !page.fragment.managerSSE.workInputStream }

        val all = JsonParser.parseString(page.call("getAllSMS")).asJsonArray
        assertEquals(listOf("<TC old"), all.map { it.asJsonObject["text"].asString })
    }

    /** An SMS-DELIVER PDU from an international number, with 7-bit text. */
    private fun deliverPdu(number: String, text: String): ByteArray {
        // Digits are packed as swapped pairs, padded with F when the count is odd: "79001234567"
        // becomes 97 00 21 43 65 F7.
        val digits = (if (number.length % 2 == 1) number + "F" else number).chunked(2).map { it.reversed() }.joinToString("")
        // Each character's code is taken as its septet.
        val septets = text.map { it.code }
        val packed = mutableListOf<Int>()
        var bits = 0; var count = 0
        // Each septet is shifted in above the bits left over, and whole bytes are emitted from the
        // bottom. "hi" gives 0x68, then 0x68 | 0x69<<7 = 0x34E8, which emits E8 and then the
        // remainder 34.
        for (s in septets) {
            bits = bits or (s shl count); count += 7
            while (count >= 8) { packed.add(bits and 0xFF); bits = bits ushr 8; count -= 8 }
        }
        if (count > 0) packed.add(bits and 0xFF)
        // The address length is the number of digits, and the user-data length is the number of
        // septets, not bytes.
        val hex = "00" + "04" + "%02X".format(number.length) + "91" + digits + "00" + "00" + "42101111111100" +
            "%02X".format(septets.size) + packed.joinToString("") { "%02X".format(it) }
        // Each pair of hex characters becomes one byte.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
