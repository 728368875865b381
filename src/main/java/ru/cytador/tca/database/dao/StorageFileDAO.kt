/*
 * Room data-access interface for FILES_STORAGE rows that describe map database files. Besides
 * id-based access, the mb_tiles_db_path_file column serves as the lookup key for reads, deletes
 * and partial updates, so callers can act on a file knowing only its path.
 */
package ru.cytador.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ru.cytador.tca.database.entity.StorageFileEntity

@Dao
interface StorageFileDAO {

    @Query("SELECT * FROM FILES_STORAGE")
    fun loadAll(): List<StorageFileEntity>

    @Query("SELECT * FROM FILES_STORAGE WHERE id = :fileId LIMIT 1")
    fun loadById(fileId: Long): StorageFileEntity

    @Query("DELETE FROM FILES_STORAGE WHERE id = :fileId")
    fun deleteById(fileId: Long)

    /**
     * The entity declares no unique index on path, so every row with this path is removed.
     */
    @Query("DELETE FROM FILES_STORAGE WHERE mb_tiles_db_path_file = :path")
    fun deleteByPath(path: String)

    @Query("SELECT * FROM FILES_STORAGE WHERE mb_tiles_db_path_file = :path")
    fun loadByPath(path: String): StorageFileEntity

    @Insert
    fun insertAll(vararg files: StorageFileEntity): List<Long>

    /**
     * Changes only the modification text and leaves the size as it is; updateSizeByPath sets both
     * in one statement.
     */
    @Query("UPDATE FILES_STORAGE SET mb_tiles_db_last_modification = :modif WHERE mb_tiles_db_path_file = :path")
    fun updateModifByPath(path: String, modif: String)

    @Query("UPDATE FILES_STORAGE SET mb_tiles_db_size_bytes = :size, mb_tiles_db_last_modification = :modif WHERE mb_tiles_db_path_file = :path")
    fun updateSizeByPath(path: String, size: Long, modif: String)

    @Delete
    fun delete(map: StorageFileEntity)

    @Update
    fun update(vararg maps: StorageFileEntity): Int
}
