/*
 * Room database holding four tables: loaded maps, current Bluetooth devices, stored files and GPS
 * coordinates. Callers reach each table only through the matching DAO accessor below, which Room's
 * generated subclass implements.
 */
package ru.cytador.tca.database

import androidx.room.Database
import androidx.room.RoomDatabase
import ru.cytador.tca.database.dao.CurrentBlDeviceDAO
import ru.cytador.tca.database.dao.GpsCoordinatesDAO
import ru.cytador.tca.database.dao.LoadMapDAO
import ru.cytador.tca.database.dao.StorageFileDAO
import ru.cytador.tca.database.entity.CurrentBlDeviceEntity
import ru.cytador.tca.database.entity.GpsCoordinatesEntity
import ru.cytador.tca.database.entity.LoadMapEntity
import ru.cytador.tca.database.entity.StorageFileEntity

/**
 * Room checks the stored schema against these entities when it opens the database, so any column
 * change needs this version raised.
 */
@Database(
    entities = [LoadMapEntity::class, CurrentBlDeviceEntity::class, StorageFileEntity::class, GpsCoordinatesEntity::class],
    version = 8
)

abstract class DataBase : RoomDatabase() {
    abstract fun loadMapEntityDAO(): LoadMapDAO
    abstract fun currentBlDeviceDAO(): CurrentBlDeviceDAO
    abstract fun storageFileDAO(): StorageFileDAO
    abstract fun gpsCoordinatesDAO(): GpsCoordinatesDAO
}
