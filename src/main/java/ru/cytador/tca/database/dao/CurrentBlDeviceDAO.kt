package ru.cytador.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ru.cytador.tca.database.entity.CurrentBlDeviceEntity

@Dao
interface CurrentBlDeviceDAO {

    @Query("SELECT * FROM CURRENT_BT_DEVICES")
    fun loadAll(): List<CurrentBlDeviceEntity>

    /**
     * Returns the new row ids in the same order as the entities passed.
     */
    @Insert
    fun insertAll(vararg bdDevices: CurrentBlDeviceEntity): List<Long>

    @Delete
    fun delete(bdDevices: CurrentBlDeviceEntity)

    @Update
    fun update(vararg bdDevices: CurrentBlDeviceEntity): Int

    /**
     * Each passed id joins the IN list; ids with no matching row are skipped without error.
     */
    @Query("DELETE FROM CURRENT_BT_DEVICES WHERE id IN (:id)")
    fun deleteById(vararg id: Long)

    @Query("SELECT * FROM CURRENT_BT_DEVICES WHERE id = :btDeviceId LIMIT 1")
    fun loadById(btDeviceId: Long): CurrentBlDeviceEntity
}
