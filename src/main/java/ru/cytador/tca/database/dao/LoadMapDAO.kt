package ru.cytador.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ru.cytador.tca.database.entity.LoadMapEntity

@Dao
interface LoadMapDAO {

    @Query("SELECT * FROM LOAD_MAPS")
    fun loadAll(): List<LoadMapEntity>

    /**
     * The wildcard suppression keeps the generated Java signature free of wildcard types, so
     * Room's processor accepts this vararg parameter.
     */
    @Insert
    @JvmSuppressWildcards
    fun insertAll(vararg maps: LoadMapEntity): List<Long>

    @Delete
    fun delete(map: LoadMapEntity)

    @Update
    fun update(vararg maps: LoadMapEntity): Int

    /**
     * Matches the idMap text column, not the numeric primary key id.
     */
    @Query("SELECT * FROM LOAD_MAPS WHERE idMap IN (:mapIdList)")
    fun loadByIdList(mapIdList: List<String>): List<LoadMapEntity>

    @Query("SELECT * FROM LOAD_MAPS WHERE id = :mapId LIMIT 1")
    fun loadById(mapId: Long): LoadMapEntity
}
