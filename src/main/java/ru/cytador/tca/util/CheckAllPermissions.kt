/*
 * Decides whether the app has what it needs: runtime permissions from a list chosen by SDK level,
 * all-files storage access on the moreEqualApiR branch, and exemption from battery optimization. A
 * separate check reports whether location is enabled. Lists are picked by exact SDK_INT; levels 31
 * and 32 share one list, and any other level falls to the level-34 list.
 */
package ru.cytador.tca.util

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Environment
import android.os.PowerManager

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Returns false at the first denied permission; an empty list goes straight to the storage and
 * battery checks, and the result is true only if every check passes.
 */
fun checkAllPermissions(context: Context, listPermission: Array<String>): Boolean{
    var permission = true
    if(VersionApiUtil.moreEqualApiR()){
        for (i in listPermission){
            if (!permissionCheck(i, context)){
                permission = false
                return permission
            }
        }
        // All-files access is granted in system settings rather than as a runtime permission, so
        // checkSelfPermission cannot report it.
        if(!Environment.isExternalStorageManager()){
            permission = false
            return permission
        }
    } else{
        for (i in listPermission){
            if (!permissionCheck(i, context)){
                permission = false
                return permission
            }
        }
    }

    return checkIgnoringOptimizationPermission(context)
}

fun checkIgnoringOptimizationPermission(context: Context): Boolean {
    // isIgnoringBatteryOptimizations needs API 23; outside the moreApiM branch the exemption
    // counts as granted.
    return if (VersionApiUtil.moreApiM()) {
        val packName = context.packageName
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(packName)
    } else {
        true
    }
}

fun isLocationEnabled(context: Context): Boolean {
    // Reports the system-wide location setting, not whether this app holds a location permission.
    return LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

fun permissionCheck(permission: String,
                             context: Context):Boolean{
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

fun getPermissionListAllVersion(): Array<String> {
    // For example, SDK 32 maps to the S_SV2 list, while SDK 26 or 35 falls to the UpsideDownCake
    // list.
    return when(android.os.Build.VERSION.SDK_INT){
        28 -> Constants.arrayPermissionAllVersionP
        29 -> Constants.arrayPermissionAllVersionQ
        30 -> Constants.arrayPermissionAllVersionR
        31 -> Constants.arrayPermissionAllVersionS_SV2
        32 -> Constants.arrayPermissionAllVersionS_SV2
        33 -> Constants.arrayPermissionAllVersionTiramisu
        34 -> Constants.arrayPermissionAllVersionUpsideDownCake
        else -> Constants.arrayPermissionAllVersionUpsideDownCake
    }
}

fun getPermissionListVersion(): Array<String> {
    return when(android.os.Build.VERSION.SDK_INT){
        28 -> Constants.arrayPermissionVersionP
        29 -> Constants.arrayPermissionVersionQ
        30 -> Constants.arrayPermissionVersionR
        31 -> Constants.arrayPermissionVersionS_SV2
        32 -> Constants.arrayPermissionVersionS_SV2
        33 -> Constants.arrayPermissionVersionTiramisu
        34 -> Constants.arrayPermissionVersionUpsideDownCake
        else -> Constants.arrayPermissionVersionUpsideDownCake
    }
}

val permissionListAllVersion: Array<String> @JvmName("permissionListAllVersion") get() = getPermissionListAllVersion()

val permissionListVersion: Array<String> @JvmName("permissionListVersion") get() = getPermissionListVersion()
