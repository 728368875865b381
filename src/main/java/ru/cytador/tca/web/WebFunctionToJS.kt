/*
 * Pushes device data into the page loaded in a WebView by building JavaScript call strings of the
 * form functionName(argument) and running them with evaluateJavascript, with no result callback.
 * Most arguments are objects serialized to JSON with Gson, but the map-list and many-coordinates
 * methods paste a caller-supplied string in unchanged. Some methods post the call to the UI thread
 * through the activity. The compass, received-SMS and SMS-status methods call the WebView
 * directly, so their callers must already be on the UI thread.
 */
package ru.cytador.tca.web

import android.app.Activity
import android.location.Location
import android.webkit.WebView

import com.google.gson.Gson

import ru.cytador.tca.data.device.BatteryData
import ru.cytador.tca.data.device.CompassData
import ru.cytador.tca.data.device.Contact
import ru.cytador.tca.openapi.SmsMessage
import ru.cytador.tca.openapi.StatusSMS
import ru.cytador.tca.util.ConvertLocationToMyLocation

import timber.log.Timber

class WebFunctionToJS(private val webMap: WebView, private val activity: Activity) {
    private val mTag = "WebFunctionToJS"

    /** функция из Kotlin, отправляет координаты GPS  */
    fun setCoordsGPS(location: Location, azimuth: Float, batteryData: BatteryData) {
        // The try covers only queueing the task and the log line; the lambda runs later on the UI
        // thread, outside this catch.
        try {
            activity.runOnUiThread {
                // The converted location is serialized to a JSON object, so the script becomes
                // setGPScoords({...}) and the page receives it as an object literal.
                webMap.evaluateJavascript(
                    "setGPScoords(" + Gson().toJson(
                        ConvertLocationToMyLocation.convert(
                            location, azimuth, batteryData
                        )
                    ) + ')',
                    null
                )
            }
            // The conversion is run a second time just to build the log text, so the logged object
            // is a separate instance from the one sent.
            Timber.d(
                "Save to web " + ConvertLocationToMyLocation.convert(
                    location,
                    azimuth,
                    batteryData
                )
            )
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }

    /** функция из Kotlin, отправляет координаты GPS  */
    fun setCoordsGPS(location: Location) {
        try {
            activity.runOnUiThread {
                webMap.evaluateJavascript(
                    "setGPScoords(" + Gson().toJson(
                        ConvertLocationToMyLocation
                        .convert(
                            location
                        )
                    ) + ')',
                    null
                )
            }
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }


    /** функция из Kotlin, устанавливает координаты GPS одним сообщением,
     * правда не уверен, что это хорошо */
    fun setManyCoordGPS(data: String) {
        try {
            // The data is inserted verbatim, so it must already be a valid JavaScript expression,
            // such as a JSON array; a string containing a quote or parenthesis would break the
            // call.
            activity.runOnUiThread { webMap.evaluateJavascript("setAllCoordsGPS($data)", null) }
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }

    /** отправка в веб справочника */
    fun sendContactBook(contactList: ArrayList<Contact>) {
        Timber.d("Отправили книгу при загрузке")
        // Unlike the other posting methods, this one has no try, so a failure while posting
        // reaches the caller.
        activity.runOnUiThread {
            webMap.evaluateJavascript(
                "sendContactBook(" + Gson().toJson(
                    contactList
                ) + ')',
                null
            )
        }
    }

    /** Отправляет в веб магнитный азимут */
    fun sendAzimuthMagnetic(azimuth: Float) {
        // The float is wrapped in CompassData so the page receives an object rather than a bare
        // number.
        webMap.evaluateJavascript("sendAzimuthMagnetic(" + Gson().toJson(CompassData(azimuth)) + ')', null)
    }

    /** отправляет полученное сообщение только что */
    fun receiveSms(smsMessage: SmsMessage) {
        webMap.evaluateJavascript("sendReceiveSMS(" + Gson().toJson(smsMessage) + ')', null)
    }

    /** отправка статуса отправки SMS */
    fun sendStatusSMS(status: StatusSMS) {
        webMap.evaluateJavascript("sendStatusSMS(" + Gson().toJson(status) + ')', null)
    }

    /** загрузка всех СМС из ТЦА в АРМ */
    fun sendAllTcaSMS(list: ArrayList<SmsMessage>?) {
        // A null list is serialized by Gson as the text null, so the page then receives
        // sendAllTcaSMS(null) rather than an empty array.
        try {
            Timber.d("sendAllSMS")
            activity.runOnUiThread {
                webMap.evaluateJavascript(
                    "sendAllTcaSMS(" + Gson().toJson(
                        list
                    ) + ')',
                    null
                )
            }
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }

    /** загрузка новых СМС из ТЦА в АРМ */
    fun sendNewTcaSMS(list: ArrayList<SmsMessage>?) {
        try {
            Timber.d("sendAllSMS")
            activity.runOnUiThread {
                webMap.evaluateJavascript(
                    "sendNewTcaSMS(" + Gson().toJson(
                        list
                    ) + ')',
                    null
                )
            }
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }

    /** отправка в веб списка карт */
    fun sendListMaps(data: String) {
        try {
            Timber.d("sendListMaps")
            // As with setManyCoordGPS, the string is not escaped and must already be valid
            // JavaScript.
            activity.runOnUiThread { webMap.evaluateJavascript("sendListMaps($data)", null) }
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }
}
