/*
 * Copies the content behind a content URI into the given output stream in 16 MiB chunks, and
 * closes both streams whether the copy finishes or fails.
 */
package ru.cytador.tca.web

import android.net.Uri
import java.io.InputStream
import java.io.OutputStream
import ru.cytador.tca.openapi.ImportFileURI
import timber.log.Timber

internal suspend fun WebViewInterface.dataFileFromUri(importFileURI: ImportFileURI, outputStream: OutputStream?) {
    val uri = Uri.parse(importFileURI.uri)
    Timber.d(uri.toString())
    val contentResolver = mainFragment.requireContext().contentResolver
    // Throws if the resolver returns no stream; a null outputStream fails at the first write
    // unless the source is empty.
    val inputStream: InputStream = contentResolver.openInputStream(uri)!!
    val temp = ByteArray(1024 * 1024 * 16)
    try {
        var count = inputStream.read(temp)
        while (count != -1) {
            outputStream!!.write(temp, 0, count)
            count = inputStream.read(temp)
        }
    } finally {
        inputStream.close()
        outputStream?.close()
    }
}
