package ru.cytador.tca.util

import android.Manifest
import ru.cytador.tca.R
import ru.cytador.tca.TcaApp

/**
 * App-wide values: resources read without a Context, the "not set" preference value, the map
 * store folder, and the permissions each Android version needs (checked) and asks for (requested).
 */
object Constants {

    fun getResourceString(id: Int): String = TcaApp.getInstance().resources.getString(id)

    fun getResourceInt(id: Int): Int = TcaApp.getInstance().resources.getInteger(id)

    val defaultName: String get() = getResourceString(R.string.default_name)

    val defaultFolder: String get() = getResourceString(R.string.store_default)

    private val common = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    // Background location is granted on its own, after the foreground one, so it is checked but
    // not requested from R on.
    val arrayPermissionVersionP = common + Manifest.permission.WRITE_EXTERNAL_STORAGE
    val arrayPermissionVersionQ = arrayPermissionVersionP + Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val arrayPermissionVersionR = common
    val arrayPermissionVersionS_SV2 = common + Manifest.permission.BLUETOOTH_CONNECT
    val arrayPermissionVersionTiramisu = arrayPermissionVersionS_SV2 + Manifest.permission.POST_NOTIFICATIONS
    val arrayPermissionVersionUpsideDownCake = arrayPermissionVersionTiramisu

    val arrayPermissionAllVersionP = arrayPermissionVersionP
    val arrayPermissionAllVersionQ = arrayPermissionVersionQ
    val arrayPermissionAllVersionR = arrayPermissionVersionR + Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val arrayPermissionAllVersionS_SV2 = arrayPermissionVersionS_SV2 + Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val arrayPermissionAllVersionTiramisu = arrayPermissionVersionTiramisu + Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val arrayPermissionAllVersionUpsideDownCake = arrayPermissionAllVersionTiramisu
}
