/*
 * Converts a two-number coordinate list to and from comma-joined text, so [55.7, 37.6] becomes
 * "55.7,37.6" and back again.
 */
package ru.cytador.tca.database.converters

import androidx.room.TypeConverter

class CoordinatesConverter {
    @TypeConverter
    fun toCoordinates(coordinatesStr: String?): List<Double> {
        val coordinatesDouble = ArrayList<Double>()

        // The input must be non-null and hold at least two comma-separated numbers; pieces after
        // the second are ignored.
        val coordinatesString = arrayOf(coordinatesStr!!.split(",")).asList()

        coordinatesDouble.add(coordinatesString[0][0].toDouble())
        coordinatesDouble.add(coordinatesString[0][1].toDouble())

        return coordinatesDouble
    }

    @TypeConverter
    fun fromCoordinates(coordinatesList: List<Double>?): String {
        return coordinatesList!![0].toString() + "," + coordinatesList[1].toString()
    }
}
