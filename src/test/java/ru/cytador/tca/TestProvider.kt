/*
 * Serves rows that a test supplies under an authority it chooses. install stores the rows in the
 * companion's map, keyed by authority, and registers a provider for that authority; query then
 * looks up its rows by the URI's authority. Insert, update and delete change nothing.
 */
package ru.cytador.tca

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric

/**
 * A phone's content provider (contacts, SMS) holding the rows a test gives it.
 */
class TestProvider : ContentProvider() {
    companion object {
        private val rows = HashMap<String, List<Map<String, Any?>>>()

        fun install(authority: String, content: List<Map<String, Any?>>) {
            rows[authority] = content
            Robolectric.setupContentProvider(TestProvider::class.java, authority)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val content = rows[uri.authority].orEmpty()
        // Without a projection, the first row's keys give the columns. A row lacking a column
        // yields null for it, and an authority with no rows gives an empty cursor with no columns.
        val columns = projection ?: content.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { content.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
