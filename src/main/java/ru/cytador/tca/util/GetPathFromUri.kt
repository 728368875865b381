package ru.cytador.tca.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

/*
 * Get a file path from a Uri. This will get the the path for Storage Access
 * Framework Documents, as well as the _data field for the MediaStore and
 * other file-based ContentProviders.
 *
 * @param context The context.
 * @param uri The Uri to query.
 */
fun getPathFromUri(context: Context, uri: Uri): String {
    return try {
        // uri must be a document tree URI; otherwise getTreeDocumentId throws. That case and a
        // null path both end as "", so the result is never null.
        val documentUri: Uri = DocumentsContract.buildDocumentUriUsingTree(
            uri,
            DocumentsContract.getTreeDocumentId(uri)
        )
        getPath(context, documentUri)!!
    }catch (e: Exception){
        e.printStackTrace()
        ""
    }
}

fun getPath(context: Context, uri: Uri): String? {
    // DocumentProvider
    if (VersionApiUtil.moreEqualApiKITKAT() && DocumentsContract.isDocumentUri(context, uri)) {
        // ExternalStorageProvider
        if (isExternalStorageDocument(uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            // The document id is "<volume>:<relative path>". "primary:Download/x" maps to
            // "<external root>/Download/x". A bare "primary:" splits into "primary" and "", which
            // gives the root plus "/".
            val split: List<String> = docId.split(":")
            val type = split[0]
            return if ("primary".equals(type, ignoreCase = true)) {
                Environment.getExternalStorageDirectory()
                    .toString() + "/" + split[1]
            } else {
                // one or more external / removeable SD cards accessed via SAF
                // Get a list of all external storage partitions
                val listSD = FileUtils.getStorageDirectories(context)!!.toList()
                // Other volume ids are matched as substrings of the storage roots. With one root
                // or no match the result is "".
                if (listSD.size > 1) {
                    // Match the correct partition
                    listSD.forEach {
                        if (it.contains(type)) {
                            return it + "/" + split[1]
                        }
                    }
                }
                ""
            }
        } else if (isDownloadsDocument(uri)) {
            // The file name is resolved against the public Downloads directory
            val sdDownloadDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS )
            // Only the display name is used, so a file in a Downloads subfolder resolves as if it
            // sat at the top of Downloads.
            return sdDownloadDir.path + "/" + getDisplayName(context, uri)
        } else if (isMediaDocument(uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            val split: List<String> = docId.split(":")
            val type = split[0]
            var contentUri: Uri? = null
            when (type) {
                "image" -> {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                "video" -> {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                "audio" -> {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                "document" -> {
                    // Returns a bare file name, not a path.
                    return getDisplayName(context, uri)
                }
            }
            val selection = "_id=?"
            // split[1] is the row id, e.g. "image:42" selects _id 42.
            val selectionArgs: Array<String> = Array<String>(1) {split[1]}
            return getDataColumn(context, contentUri, selection, selectionArgs)
        }
        // Other document authorities give "", unlike unknown schemes below, which give null.
        return ""
    }
    if ("content".equals(uri.scheme, ignoreCase = true)) {

        // Return the remote address
        return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(context, uri, null, null)
    } else if ("file".equals(uri.scheme, ignoreCase = true)) {
        return uri.path
    }
    return null
}

/**
 * Get the value of the data column for this Uri. This is useful for
 * MediaStore Uris, and other file-based ContentProviders.
 *
 * @param context The context.
 * @param uri The Uri to query.
 * @param selection (Optional) Filter used in the query.
 * @param selectionArgs (Optional) Selection arguments used in the query.
 * @return The value of the _data column, which is typically a file path.
 */
fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                  selectionArgs: Array<String>?): String? {
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(
        column
    )
    try {
        cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
        // Only the first row's _data is read. The cursor is closed even if the query or read
        // throws.
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(columnIndex)
        }
    } finally {
        if (cursor != null) cursor.close()
    }
    return null
}

/**
 * Gets the display name of Uri. e.g. myfile.png
 *
 * @param context The activity context
 * @param uri The data Uri
 * @return Name of the file
 */
fun getDisplayName(context: Context, uri: Uri): String? {
    val uriString = uri.toString()
    var displayName = ""
    var cursor: Cursor? = null
    // Non-content URIs are not queried and yield "".
    if (uriString.startsWith("content://")) {
        try {
            cursor = context.contentResolver.query(
                uri,
                null,
                null,
                null,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                displayName =
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
        } finally {
            cursor?.close()
        }
    }
    return displayName
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is ExternalStorageProvider.
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.authority
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is DownloadsProvider.
 */
fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.authority
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is MediaProvider.
 */
fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.authority
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is Google Photos.
 */
fun isGooglePhotosUri(uri: Uri): Boolean {
    return "com.google.android.apps.photos.content" == uri.authority
}
