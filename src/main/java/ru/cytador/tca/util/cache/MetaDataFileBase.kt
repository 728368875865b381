/*
 * Writes name/value pairs into the metadata table of the SQLite file at pathBase. When no handle
 * is held, setMetaData opens the file (creating it if missing), inserts one row per item, then
 * closes the handle and clears it so the next call starts afresh. If the insert loop throws, the
 * handle stays open and non-null, and the next call reuses it through the first branch. The
 * Boolean result reports whether the loop finished and the database was closed.
 */
package ru.cytador.tca.util.cache

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import ru.cytador.tca.util.cache.data.MetaDataCache
import timber.log.Timber

class MetaDataFileBase(private val pathBase: String) {

    /**
     * Set from pathBase whenever a new handle is opened, and only read when opening it.
     */
    private var dbFile: File? = null
    /**
     * Its nullness picks the branch in setMetaData; it is non-null only while a call runs or after
     * a failed loop left it open.
     */
    private var mDb: SQLiteDatabase? = null

    /**
     * Nothing here creates this table, so it must already exist in the file.
     */
    private val META_DATA_TABLE = "metadata"
    private val NAME_COLUMN = "name"
    private val VALUE_COLUMN = "value"

    fun setMetaData(list: ArrayList<MetaDataCache>): Boolean {
        // Reuses a handle left open by an earlier failed call without reopening the file.
        if (mDb != null) {
            Timber.d("Open create")
            try {
                for (item in list) {
                    val values: ContentValues = ContentValues()
                    values.put(NAME_COLUMN, item.name)
                    values.put(VALUE_COLUMN, item.value)
                    Timber.d(item.name + " Open create " + item.value)
                    mDb!!.insert(META_DATA_TABLE, null, values)
                }
                mDb!!.close()
                // Without clearing, the next call would take this branch with a closed handle.
                mDb = null
                return true
            } catch (e: Exception) {
                Timber.d("Ошибка ебпта")
                Timber.d(e.message!!)
                e.printStackTrace()
            }
            return false
        } else {
            Timber.d("Lol heps")
            dbFile = File(pathBase)
            if (mDb == null) {
                try {
                    Timber.d("GET DB ")
                    // Throws if the path cannot be opened, which the outer catch turns into false.
                    mDb = SQLiteDatabase.openOrCreateDatabase(dbFile!!, null)
                    Timber.d("Open create")
                    try {
                        for (item in list) {
                            val values: ContentValues = ContentValues()
                            values.put(NAME_COLUMN, item.name)
                            values.put(VALUE_COLUMN, item.value)
                            // insert reports a failed row by returning -1 rather than throwing, so
                            // the loop goes on and result is only logged.
                            val result = mDb!!.insert(META_DATA_TABLE, null, values)
                            Timber.d(item.name + " Open create " + item.value +" " + result)
                        }
                        mDb!!.close()
                        // the next batch opens the file again
                        mDb = null
                        return true

                    } catch (e: Exception) {
                        Timber.d("Ошибка ебпта")
                        Timber.d(e.message!!)
                        e.printStackTrace()
                    }
                    // mDb stays open here, so the next call enters the first branch.
                    return false

                } catch (e: Exception) {
                    Timber.e("Unable to start the sqlite tile writer. Check external storage availability.")
                    return false
                }

            }
            return false
        }
    }

    private fun getRows() {
        mDb!!.rawQuery("select * from metadata",null)
    }

}
