package ru.cytador.tca.util

import android.webkit.MimeTypeMap

/**
 * The MIME type of a path from its extension, "" when unknown.
 */
fun String.getMimeType(): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(substringAfterLast('.', "").lowercase()) ?: ""

/**
 * One type for several files: their common type, "major/*" when only the major type is shared,
 * else "*/*".
 */
fun getMimeType(paths: List<String>): String {
    val types = paths.map { it.getMimeType() }.distinct()
    if (types.size == 1) return types[0]
    val majors = types.map { it.substringBefore('/') }.distinct()
    return if (majors.size == 1 && majors[0].isNotEmpty()) "${majors[0]}/*" else "*/*"
}
