/*
 * Pairs an entry name with an input stream over that entry's data.
 */
package ru.cytador.tca.util

import java.io.InputStream

data class ZipAssetFile(val name: String, val data: InputStream)
