/*
 * Opens the file path through the activity with a forced chooser, and also passes the parsed URI
 * when one is present; nothing happens while no activity is attached.
 */
package ru.cytador.tca

import android.net.Uri
import ru.cytador.tca.openapi.OpenFile
import ru.cytador.tca.util.extension.tryOpenPathIntent

internal suspend fun MainFragmentBase.openFileBlock(openFile: OpenFile) {
    if (openFile.uri != null) {
        activity?.tryOpenPathIntent(
            path = openFile.path,
            forceChooser = true,
            uri = Uri.parse(openFile.uri)
        )
    } else {
        activity?.tryOpenPathIntent(path = openFile.path, forceChooser = true)
    }
}
