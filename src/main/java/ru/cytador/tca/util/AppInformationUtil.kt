/*
 * Builds one AppInformation snapshot from OS version fields, network and serial identifiers, Build
 * hardware fields, fixed app tags, external cache mounts and a stored map path. getAppInformation
 * is the only public entry and calls each private builder once. Nothing is cached, so every call
 * queries Build, system services and reflection again. fetchSerialNumber is the shared identifier
 * source and runs three times per snapshot: twice for network data and once for app data.
 */
package ru.cytador.tca.util

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import java.lang.reflect.Method

import ru.cytador.tca.openapi.AndroidData
import ru.cytador.tca.openapi.AppData
import ru.cytador.tca.openapi.AppInformation
import ru.cytador.tca.openapi.DeviceInformation
import ru.cytador.tca.openapi.FileSystemData
import ru.cytador.tca.openapi.NetworkDataDevice

import timber.log.Timber

object AppInformationUtil {

    private val mTag = "AppInformation"

    /**
     * The data discovered by the information collection object as it pertains to the file system
     */
    val fileSystemData: FileSystemData? = null

    private fun getAndroidData(): AndroidData{
        val sdkInt = Build.VERSION.SDK_INT.toString()
        val kernelVersion = System.getProperty("os.version")

        val release = Build.VERSION.RELEASE
        val codename = Build.VERSION.CODENAME
        val baseos = Build.VERSION.BASE_OS
        val patch = Build.VERSION.SECURITY_PATCH

        return AndroidData(sdkInt, kernelVersion, release, codename, baseos, patch)
    }

    private fun getNetworkDataDevice(context: Context): NetworkDataDevice{

        // the telephony id is only probed, the reported imei stays empty
        try{
            fetchTelephonyDeviceId(context)!!
        } catch (e: Exception){
        }

        val wifiMacAddress = fetchWifiMacAddress(context)!!

        // idApp and idSerialNo are filled by two separate calls to the same lookup, so they
        // normally carry the same value.
        val androidId = fetchSerialNumber(context)!!

        val serial = fetchSerialNumber(context)!!

        return NetworkDataDevice(
            idWifi = wifiMacAddress,
            idTelephony = "",
            idSerialNo = serial,
            idApp = androidId,
        )
    }

    private fun getDeviceInformation(): DeviceInformation{

        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val hardware = Build.HARDWARE
        val buildId = Build.ID
        val brand = Build.BRAND
        val host = Build.HOST
        val display = Build.DISPLAY
        val fingerprint = Build.FINGERPRINT
        val product = Build.PRODUCT
        val device = Build.DEVICE
        // Build.TIME is the build timestamp in milliseconds since the epoch, sent as its decimal
        // digits.
        val buildTime = Build.TIME.toString()

        return DeviceInformation(model, manufacturer, hardware, buildId, brand, host,
            display, fingerprint, product, device, buildTime)
    }

    private fun getAppData(context: Context): AppData{
        // A null serial is not filtered here, so the string template yields "ANDROID0-null".
        val androidID = "ANDROID0-${fetchSerialNumber(context)}"
        // These four values are fixed in code and are the same on every device.
        val partner = "CIV"
        val reactGitInfoLastTag = "production"
        val reactGitInfoBranch = "release"
        val reactGitInfoHash = "85124c3a-1"

        return AppData(androidID, partner, reactGitInfoLastTag, reactGitInfoBranch, reactGitInfoHash)
    }

    private fun getFileSystemData(context: Context): FileSystemData{
        val mountData = StringBuilder()
        var i = 0
        // Storage volumes that are currently unavailable appear as null entries and are skipped
        // without using up an index.
        for (file in context.externalCacheDirs) {
            if (file != null) {
                // Key, index and path are joined with no separator, and the index grows by two per
                // kept directory, so [A, null, B] gives "filesystem.mount.0A" followed directly by
                // "filesystem.mount.2B".
                mountData.append("filesystem.mount.").append(i).append(file)
                i += 2
            }
        }
        val mount = mountData.toString()
        val mapPath = SharedPreferencesHandler.sharedMapLoadPreference

        return FileSystemData(
            mount = mount,
            mapPath = mapPath
        )
    }

    fun getAppInformation(context: Context): AppInformation {

        return AppInformation(
            androidData = getAndroidData(),
            networkData = getNetworkDataDevice(context),
            deviceInformation = getDeviceInformation(),
            appData = getAppData(context),
            fileSystemData = getFileSystemData(context)
        )
    }

    /**
     * Obtain the wifi mac address
     *
     */
    private fun fetchWifiMacAddress(context: Context): String? {
        var macAddress: String?
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null connection info gives a null address and a debug log rather than an exception.
        macAddress = if (wifiManager.connectionInfo != null){
            val info: WifiInfo =  wifiManager.connectionInfo
            info.macAddress
        }else{
            Timber.d(mTag, "unable to  obtain the wifi device id")
            null
        }
        return macAddress
    }

    /**
     * Obtain the telephony device identifier.
     *
     */
    private fun fetchTelephonyDeviceId(context: Context): String? {
        var imei: String? = null

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            // Without the needed permission this getter throws SecurityException, and the catch
            // leaves imei null.
            imei = telephonyManager.deviceId
        } catch (e: Exception) { /* unable to obtain the imei */
        }
        // A case-insensitive match against "unknown" or one fixed identifier turns the value into
        // null.
        if (imei != null && (imei.equals("unknown", true)
                        || imei.equals("862391030003883", true))) {
            imei = null
        }

        return imei
    }

    private fun fetchSerialNumber(context: Context): String? {
        var serialNumber: String? = null
        var reflectionFailed = false

        try {
            // android.os.SystemProperties is a hidden platform class, so its static get(key,
            // default) is reached by reflection; the default "unknown" marks an unset property.
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get: Method = systemProperties.getMethod("get", String::class.java, String::class.java)

            serialNumber = get.invoke(systemProperties, "sys.serialnumber", "unknown") as String
            // ril.serialnumber is read only when sys.serialnumber is unset.
            if (serialNumber.equals("unknown", true)) {
                serialNumber = get.invoke(systemProperties, "ril.serialnumber", "unknown") as String
            }
        } catch (e: Exception) {
            Timber.d(e, "error obtaining the serial number via reflection")
            // After a failure the fallback is skipped and the result ends null, because
            // serialNumber is either still null or "unknown", which the final filter clears.
            reflectionFailed = true
        }

        // fall back to Build.SERIAL, then to the secure android id
        if (!reflectionFailed && serialNumber.equals("unknown", true)) {

            try {
                // Build.SERIAL is used when present and not "unknown" (ignoring case); otherwise
                // the secure ANDROID_ID is used.
                serialNumber = if (Build.SERIAL != null && !"unknown".equals(Build.SERIAL, true)) {
                    Build.SERIAL
                } else {
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID)
                }
            } catch (e: Exception) {
                // Any failure here returns null at once and skips the placeholder filter below.
                return null
            }
        }

        // discard known placeholder values
        if (serialNumber != null && (serialNumber.equals("9774d56d682e549c", true)
                        || serialNumber.equals("unknown", true)
                        || serialNumber.equals("000000000000000", true)
                        || serialNumber.equals("00", true))) {
            serialNumber = null
        }

        return serialNumber
    }
}
