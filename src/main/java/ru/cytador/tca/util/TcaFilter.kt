/*
 * Sorts a tile coordinate into one of three tile-set keys by fixed x/y bounding boxes for zooms 10
 * to 17, and recognises messages that start with "<TC".
 */
package ru.cytador.tca.util

object TcaFilter {

    // Picks the tile set by the tile's x/y bounds for each zoom level
    fun getTypeMbTiles(x: Int, y: Int, z: Int): String {
        // Each `until` range leaves out its upper bound, and the "ukr" boxes are tested before the
        // "msk" ones. Example: x = 600, y = 350, z = 10 falls in 574..626 and 335..370, so it
        // gives "ukr".
        if (x in 574 until 627 && y in 335 until 371 && z == 10
                || x in 1149 until 1254 && y in 670 until 742 && z == 11
                || x in 2299 until 2507 && y in 1341 until 1484 && z == 12
                || x in 4598 until 5013 && y in 2690 until 2968 && z == 13
                || x in 9196 until 10026 && y in 5381 until 5935 && z == 14
                || x in 18392 until 20051 && y in 10735 until 11844 && z == 15
                || x in 36784 until 40102 && y in 21526 until 23737 && z == 16
                || x in 73595 until 80183 && y in 43069 until 47465 && z == 17) {
            return "ukr"
        }
        if (x in 611 until 627 && y in 313 until 328 && z == 10
                || x in 1223 until 1253 && y in 627 until 656 && z == 11
                || x in 2447 until 2506 && y in 1255 until 1311 && z == 12
                || x in 4895 until 5011 && y in 2511 until 2621 && z == 13
                || x in 9791 until 10022 && y in 5022 until 5241 && z == 14
                || x in 19583 until 20044 && y in 10045 until 10482 && z == 15
                || x in 39166 until 40088 && y in 20091 until 20963 && z == 16
                || x in 78333 until 80175 && y in 40182 until 41926 && z == 17) {
            return "msk"
        }
        // Returned for a zoom outside 10 to 17 and for any tile outside both sets of boxes.
        return "n"
    }

    /**
     * Texts shorter than three characters give false before slicing, because subSequence(0, 3)
     * needs at least three characters.
     */
    fun getTcaMessage(text: String): Boolean {
        return if (text.length > 2) {
            text.subSequence(0, 3) == "<TC"
        } else {
            false
        }
    }
}
