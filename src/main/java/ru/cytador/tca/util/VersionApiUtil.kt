/*
 * Each function compares the running device's Build.VERSION.SDK_INT with one platform version
 * code. Those named more or moreEqual use >=, so they are true on the named version itself, and
 * those named less use <, so they are false on it. lessApiR and moreEqualApiR are exact opposites,
 * as are lessApiTIRAMISU and moreEqualApiTIRAMISU.
 */
package ru.cytador.tca.util

import android.os.Build

object VersionApiUtil {

    /**
     * It uses >= despite its name, so it is true on M itself.
     */
    fun moreApiM():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
    fun lessApiR():Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
    }
    fun moreEqualApiR():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }
    fun moreEqualApiS():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }
    fun moreEqualApiTIRAMISU():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }
    fun lessApiTIRAMISU():Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
    }
    fun moreEqualApiN():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }
    fun moreEqualApiO():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
    fun moreEqualApiKITKAT():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }
    fun lessApiQ():Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }
}
