package ru.cytador.tca.database

import android.database.sqlite.SQLiteDatabase
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

//Класс для обработки бд в формате мбтайлс
class MbTilesDataBase(private val pathToDataBase: String) {

    //таблица в которой лежат сами тайлы
    private val TABLE_TILES = "tiles"
    //таблица в которой лежит мета информация
    private val TABLE_METADATA = "metadata"

    private val COL_TILES_ZOOM_LEVEL = "zoom_level"
    private val COL_TILES_TILE_COLUMN = "tile_column"
    private val COL_TILES_TILE_ROW = "tile_row"
    private val COL_TILES_TILE_DATA = "tile_data"

    //колонка для таблицы меты
    private val COL_METADATA = arrayOf("name", "value")

    //подключаемся к бд
    private val database: SQLiteDatabase =
        SQLiteDatabase.openDatabase(File(pathToDataBase).absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY)

    //получаем из бд картаюрку тайла
    //xyz: есть массив из трех элементов по которым происходит поиск нужного тайла
    fun getTileFromDataBase(xyz: Array<String>): InputStream? {
        // xyz must hold tile_column, tile_row and zoom_level in that order, matching the three
        // placeholders.
        try {
            //формируем запрос
            val cursor = database.query(TABLE_TILES, arrayOf(COL_TILES_TILE_DATA), "$COL_TILES_TILE_COLUMN=? and $COL_TILES_TILE_ROW=? and $COL_TILES_ZOOM_LEVEL=?", xyz, null, null, null)
            var stream: InputStream? = null

            if (cursor.count > 0) {
                cursor.moveToFirst()
                //если курсор не пустой заполняем стрим
                stream = ByteArrayInputStream(cursor.getBlob(0))
                //"перемещаемся"
                cursor.moveToNext()
            }
            //закрываем курсор
            cursor.close()
            //закрываем соединение с бд
            database.close()
            //"выкидываем" стрим
            return stream!!
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    //аналог getTileFromDataBase для работы с assets
    fun getTileFromDataBaseAsset(xyz: Array<String>): InputStream? {
        try {
            val cursor = database.query(TABLE_TILES, arrayOf(COL_TILES_TILE_DATA), "$COL_TILES_TILE_COLUMN=? and $COL_TILES_TILE_ROW=? and $COL_TILES_ZOOM_LEVEL=?", xyz, null, null, null)
            var stream: InputStream? = null

            if (cursor.count > 0) {
                cursor.moveToFirst()

                stream = ByteArrayInputStream(cursor.getBlob(0))

                cursor.moveToNext()
            }

            cursor.close()

            // Null when no tile matches; the connection stays open for further lookups.
            return stream
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    //метод для метаданных
    fun getFromMetaDataFromDataBase(search: String): String? {
        try {
            // Looks up one metadata value by its name key.
            val cursor = database.query(TABLE_METADATA, COL_METADATA, "name=?", arrayOf(search), null, null, null)
            var value: String? = null
            if (cursor.count > 0) {
                cursor.moveToFirst()
                value = cursor.getString(1)
            }
            cursor.close()
            database.close()
            // Null when the name is absent.
            return value
        } catch (e: Exception) {
            e.printStackTrace()
            database.close()
        }
        // Reached only after an exception, so errors give "" while a missing name gives null.
        return ""
    }

    //для проверки берем по всем по рядам
    fun getTileFromDataBase(): InputStream {
        // Reads every row of tiles; indexes 0 to 3 rely on the table's column order, with the blob
        // at 3.
        val cursor = database.query(TABLE_TILES, null, null, null, null, null, null)
        var stream: InputStream? = null
        if (cursor.count != 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast()) {
                Timber.d("MainFragment", cursor.getString(0) + " - " + cursor.getString(1) + " - " + cursor.getString(2))
                stream = ByteArrayInputStream(cursor.getBlob(3))
                cursor.moveToNext()
            }
        }
        cursor.close()
        // An empty table leaves stream null, and !! then throws.
        return stream!!
    }
}
