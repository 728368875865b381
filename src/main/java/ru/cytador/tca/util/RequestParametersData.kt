package ru.cytador.tca.util

/**
 * The query parameters of the map requests; xyz is [x, y, z], and y is replaced by the row.
 */
class RequestParametersData {

    class RequestMaps(var type: String?, val dir: String?, val name: String?, val xyz: Array<String>?)

    class RequestDem(val type: String?, val xyz: Array<String>?)

    class RequestOnePoint(val type: String?, val lat: Double, val lon: Double)

    class RequestMultiplyPoint(val type: String?, val ll: String)

    class RequestChoice(val type: String?, val config: String?, val style: String?, val icon: String?, val font: String?)

    class RequestIcon(val icon: String?)

    class RequestFont(val font: String?, val range: String?)
}
