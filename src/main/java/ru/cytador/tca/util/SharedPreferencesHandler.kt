/*
 * Wraps one SharedPreferences instance for reading and writing app settings, which
 * setSharedPreferences must supply before any other call, or the lateinit field throws. Every
 * write goes through writeSharedString and every read through getSharedString, with the setters
 * and getters only choosing the key. The SD-card entry is stored as JSON, and two getters decode
 * it with Gson into SdCardData and return one field. The properties at the end expose the same
 * reads and writes in property form.
 */
package ru.cytador.tca.util

import android.content.SharedPreferences

import com.google.gson.Gson

import ru.cytador.tca.R
import ru.cytador.tca.data.SdCardData

object SharedPreferencesHandler {
    private lateinit var sharedPreferences: SharedPreferences
    private const val PREFERENCE_LOAD_FOLDER = "PREFERENCE_STORAGE_MAP"
    private const val PREFERENCE_MAP = "PREFERENCE_MAP"

    fun setSharedPreferences(sharedPreferences: SharedPreferences) {
        this.sharedPreferences = sharedPreferences
    }

    /**
     * A missing key yields Constants.defaultName, and a null result turns into the text "null"
     * through toString(). Any exception from the read, such as a value stored under the key with a
     * non-string type, is rethrown as a plain Exception naming the key.
     */
    fun getSharedString(name: String): String {
        sharedPreferences.getString(name, Constants.defaultName).toString()
        try {
            return sharedPreferences.getString(name, Constants.defaultName).toString()
        } catch (exception: Exception) {
            throw Exception("$name not set")
        }
    }

    fun writeSharedString(name: String, data: String) {
        // commit() writes to storage synchronously on the calling thread before it returns.
        sharedPreferences.edit().putString(name, data).commit()
    }
    fun setMapsFolder(path: String) {
        writeSharedString(PREFERENCE_LOAD_FOLDER, path)
    }
    fun setLastTimeSendSMS(data: String) {
        writeSharedString(Constants.getResourceString(R.string.LAST_TIME_SEND_SMS), data)
    }
    fun setMapPreference(config: String) {
        writeSharedString(PREFERENCE_MAP, config)
    }

    fun setSdLoadRoot(data: String) {
        writeSharedString(Constants.getResourceString(R.string.SD_LOAD_ROOT), data)
    }

    /**
     * Each call parses the stored JSON again, and it reads the same SD_LOAD_ROOT key that
     * setSdLoadRoot writes.
     */
    fun getSharedSdLoadPath(): String {
        return Gson().fromJson(getSharedSdLoad(), SdCardData::class.java).pathStorage
    }

    fun getSharedSdLoadURI(): String {
        return Gson().fromJson(getSharedSdLoad(), SdCardData::class.java).sdUri
    }

    fun getSharedMapLoadPreference(): String {
        return getSharedString(Constants.getResourceString(R.string.PREFERENCE_LOAD_FOLDER))
    }
    fun getMapPreference(): String {
        return getSharedString(Constants.getResourceString(R.string.PREFERENCE_MAP))
    }
    fun getSharedSdLoad(): String {
        return getSharedString(Constants.getResourceString(R.string.SD_LOAD_ROOT))
    }
    fun getSharedLastTimeSendSms(): String {
        return getSharedString(Constants.getResourceString(R.string.LAST_TIME_SEND_SMS))
    }

    // The same values in property form; the JVM names keep them apart from the functions above.
    var mapPreference: String
        @JvmName("mapPreference") get() = getMapPreference()
        @JvmName("mapPreference") set(value) = setMapPreference(value)
    var mapsFolder: String
        @JvmName("mapsFolder") get() = getSharedMapLoadPreference()
        @JvmName("mapsFolder") set(value) = setMapsFolder(value)
    var lastTimeSendSMS: String
        get() = getSharedLastTimeSendSms()
        @JvmName("lastTimeSendSMS") set(value) = setLastTimeSendSMS(value)
    val sharedMapLoadPreference: String @JvmName("sharedMapLoadPreference") get() = getSharedMapLoadPreference()
    val sharedSdLoad: String @JvmName("sharedSdLoad") get() = getSharedSdLoad()
    val sharedSdLoadPath: String @JvmName("sharedSdLoadPath") get() = getSharedSdLoadPath()
    val sharedSdLoadURI: String @JvmName("sharedSdLoadURI") get() = getSharedSdLoadURI()
}
