package ru.cytador.tca.util

import com.google.gson.Gson

/**
 * Heights in metres; toString is the JSON the page receives.
 */
data class ElevationData(val elevation: ArrayList<Int>) {
    override fun toString(): String = Gson().toJson(this)
}
