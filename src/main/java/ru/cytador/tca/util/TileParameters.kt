/*
 * Holds the integer tile x, y and zoom, with the flipped row as text and as an integer.
 */
package ru.cytador.tca.util

data class TileParameters (val x: Int, val y: Int, val z: Int, val row: String, val yr: Int)
