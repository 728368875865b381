package ru.cytador.tca.util.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

const val OPEN_AS_DEFAULT = 0
const val OPEN_AS_TEXT = 1
const val OPEN_AS_IMAGE = 2
const val OPEN_AS_AUDIO = 3
const val OPEN_AS_VIDEO = 4
const val OPEN_AS_OTHER = 5

fun Activity.tryOpenPathIntent(path: String, forceChooser: Boolean,
                    openAsType: Int = OPEN_AS_DEFAULT, finishActivity: Boolean = false,
                    uri: Uri? = null) {
    // An .apk path opens only with a forced chooser; otherwise nothing opens and the activity is
    // not finished.
    if (forceChooser || !path.endsWith(".apk", true)) {
        openPath(path, forceChooser, openAsType, uri)
        if (finishActivity)
            finish()
    }
}

fun Activity.openPath(path: String, forceChooser: Boolean,
                      openAsType: Int = OPEN_AS_DEFAULT,
                      uri: Uri? = null) {
    openPathIntent(path, forceChooser, "ru.cytador.tca.production", getMimeType(openAsType),uri = uri)
}

private fun getMimeType(type: Int) = when (type) {
    OPEN_AS_TEXT -> "text/*"
    OPEN_AS_IMAGE -> "image/*"
    OPEN_AS_AUDIO -> "audio/*"
    OPEN_AS_VIDEO -> "video/*"
    OPEN_AS_DEFAULT -> ""
    else -> "*/*"
}

const val REAL_FILE_PATH = "real_file_path_2"

fun Activity.openPathIntent(path: String, forceChooser: Boolean,
                            applicationId: String, forceMimeType: String = "",
                            extras: HashMap<String, Boolean> = HashMap(),
                            uri: Uri? = null) {

    val file = File(path)
    // The authority must match a provider declared as <applicationId>.provider.
    val newUri = uri ?: FileProvider.getUriForFile(this, "$applicationId.provider", file)
    val mimeType = if (forceMimeType.isNotEmpty())
        forceMimeType
    else
        getUriMimeType(path, newUri)

    Intent().apply {
        action = Intent.ACTION_VIEW
        setDataAndType(newUri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        extras.forEach {
            putExtra(it.key, it.value)
        }

        // Written after the caller's extras, so it wins over a key with the same name.
        putExtra(REAL_FILE_PATH, path)

        // A failed launch is only logged; the caller gets no signal.
        try {

            val chooser = Intent.createChooser(this, "Открыть с")
            if (forceChooser)
                startActivity(chooser)
            else
                startActivity(this)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
