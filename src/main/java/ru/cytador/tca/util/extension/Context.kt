package ru.cytador.tca.util.extension

import android.content.Context
import android.net.Uri
import ru.cytador.tca.util.getMimeType

/**
 * The path's extension wins; the URI is consulted only when that gives an empty type.
 */
fun Context.getUriMimeType(path: String, newUri: Uri): String {
    val mimeType = path.getMimeType()
    return if (mimeType.isEmpty()) getMimeTypeFromUri(newUri) else mimeType
}

fun Context.getMimeTypeFromUri(uri: Uri): String {
    var mimeType = uri.path?.getMimeType() ?: ""
    if (mimeType.isEmpty()) {
        try {
            // An IllegalStateException or a null type leaves the result empty.
            mimeType = contentResolver.getType(uri) ?: ""
        } catch (ignored: IllegalStateException) {
        }
    }

    return mimeType
}
