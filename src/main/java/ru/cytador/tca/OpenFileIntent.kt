package ru.cytador.tca

import android.net.Uri
import ru.cytador.tca.openapi.OpenFile
import ru.cytador.tca.util.extension.tryOpenPathIntent

private suspend fun MainFragmentBase.openFileIntent(openFile: OpenFile) {
    if (openFile.uri != null) {
        activity?.tryOpenPathIntent(
            path = openFile.path,
            isDownloadAndOpenFile = true,
            uri = Uri.parse(openFile.uri)
        )
    } else {
        activity?.tryOpenPathIntent(path = openFile.path, isDownloadAndOpenFile = true)
    }
}
