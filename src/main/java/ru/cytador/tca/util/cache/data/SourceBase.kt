/*
 * Fixed set of source identifiers, each constant's ordinal set by declaration order.
 */
package ru.cytador.tca.util.cache.data

enum class SourceBase {
    USGS_SAT,
    OpenTopo,
    DVINA_SAT,
    GOOGLE_SAT,
    YANDEX_SAT,
    USGS_TOPO,
    ARGIS_SAT,
    BING_SAT;
}
