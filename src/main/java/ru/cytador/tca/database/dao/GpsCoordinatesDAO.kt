/*
 * Room data-access interface for GPS_COORDINATES rows, with reads by id or by a range over the
 * Long date column, plus inserts, updates and a full wipe.
 */
package ru.cytador.tca.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ru.cytador.tca.database.entity.GpsCoordinatesEntity

@Dao
interface GpsCoordinatesDAO {

    @Query("SELECT * FROM GPS_COORDINATES")
    fun loadAll(): List<GpsCoordinatesEntity>

    @Query("SELECT * FROM GPS_COORDINATES WHERE id = :gpsId LIMIT 1")
    fun loadById(gpsId: Long): GpsCoordinatesEntity

    /**
     * BETWEEN includes both ends, so startDate 100 and stopDate 200 match dates 100 and 200, while
     * a start after the stop matches nothing.
     */
    @Query("SELECT * FROM GPS_COORDINATES WHERE date BETWEEN :startDate AND :stopDate")
    fun loadByDateInterval(startDate: Long, stopDate: Long): List<GpsCoordinatesEntity>

    @Insert
    fun insertAll(vararg markers: GpsCoordinatesEntity): List<Long>

    @Delete
    fun delete(marker: GpsCoordinatesEntity)

    @Update
    fun update(vararg markers: GpsCoordinatesEntity): Int

    /**
     * Removes every row in one statement, whereas delete needs an entity carrying its id.
     */
    @Query("DELETE FROM GPS_COORDINATES")
    fun deleteAll()
}
