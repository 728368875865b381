/*
 * Wraps the database's DAOs with one method per operation for stored files, loaded maps, GPS
 * coordinate records and the current Bluetooth device. Each method returns whatever its DAO call
 * returns. None of them suspends or switches threads, so the caller decides which thread the
 * database work runs on. Bluetooth devices are stored as Gson JSON inside CurrentBlDeviceEntity
 * and rebuilt into BluetoothDevice when read.
 */
package ru.cytador.tca

import android.bluetooth.BluetoothDevice

import com.google.gson.Gson

import ru.cytador.tca.database.DataBase
import ru.cytador.tca.database.entity.CurrentBlDeviceEntity
import ru.cytador.tca.database.entity.GpsCoordinatesEntity
import ru.cytador.tca.database.entity.LoadMapEntity
import ru.cytador.tca.database.entity.StorageFileEntity

class Repository(private val database: DataBase) {

    fun addStorageFile(storageFileEntity: StorageFileEntity): List<Long> {
        return database.storageFileDAO().insertAll(storageFileEntity)
    }

    fun updateStorageFile(storageFileEntity: StorageFileEntity): Int {
        return database.storageFileDAO().update(storageFileEntity)
    }

    fun getAllStorageFile(): List<StorageFileEntity> {
        return database.storageFileDAO().loadAll()
    }

    fun getByIdStorageFile(id: Long): StorageFileEntity {
        return database.storageFileDAO().loadById(id)
    }

    fun getByPathStorageFile(path: String): StorageFileEntity {
        return database.storageFileDAO().loadByPath(path)
    }

    /**
     * Updates by path rather than by entity, so no StorageFileEntity has to be loaded first.
     */
    fun updateModifStoragePath(path: String, modif: String) {
        database.storageFileDAO().updateModifByPath(path, modif)
    }

    fun updateSizeStoragePath(path: String, size: Long, modif: String) {
        database.storageFileDAO().updateSizeByPath(path, size, modif)
    }

    fun deleteStorageFile(storageFileEntity: StorageFileEntity) {
        database.storageFileDAO().delete(storageFileEntity)
    }

    fun deleteByIdStorageFile(id: Long) {
        database.storageFileDAO().deleteById(id)
    }

    fun deleteByPathStorageFile(path: String) {
        database.storageFileDAO().deleteByPath(path)
    }

    fun addMap(mapEntity: LoadMapEntity): List<Long> {
        return database.loadMapEntityDAO().insertAll(mapEntity)
    }

    fun getAllMaps(): List<LoadMapEntity> {
        return database.loadMapEntityDAO().loadAll()
    }

    /**
     * Looks up several maps in one call from a list of string ids.
     */
    fun getMapIdList(list: List<String>): List<LoadMapEntity> {
        return database.loadMapEntityDAO().loadByIdList(list)
    }

    fun deleteMap(mapEntity: LoadMapEntity) {
        database.loadMapEntityDAO().delete(mapEntity)
    }

    fun addGpsCoordinates(data: String, datetime: Long, web: Boolean) {
        database.gpsCoordinatesDAO().insertAll(GpsCoordinatesEntity(null, data, datetime, web))
    }

    fun getAllGpsCoordinates(): List<GpsCoordinatesEntity> {
        return database.gpsCoordinatesDAO().loadAll()
    }

    fun deleteAllGPS() {
        database.gpsCoordinatesDAO().deleteAll()
    }

    fun getIntervalGPS(startGeo: Long, stopGeo: Long): List<GpsCoordinatesEntity> {
        return database.gpsCoordinatesDAO().loadByDateInterval(startGeo, stopGeo)
    }

    fun insertBtDevice(btDevice: BluetoothDevice) {
        // A new Gson instance serialises the device to JSON on each call. The entity's first field
        // is null here, while insertBtDeviceId sets it to the given id.
        database.currentBlDeviceDAO().insertAll(CurrentBlDeviceEntity(null, Gson().toJson(btDevice)))
    }

    fun insertBtDeviceId(id: Long, btDevice: BluetoothDevice) {
        database.currentBlDeviceDAO().insertAll(CurrentBlDeviceEntity(id, Gson().toJson(btDevice)))
    }

    fun getBtDevice(): BluetoothDevice {
        // Always reads the row with id 1, so only a device stored under that id is returned. Gson
        // maps the stored JSON back to BluetoothDevice.
        return Gson().fromJson(database.currentBlDeviceDAO().loadById(1).btDevice, BluetoothDevice::class.java)
    }

    fun deleteBtDevice(btDevice: CurrentBlDeviceEntity) {
        database.currentBlDeviceDAO().delete(btDevice)
    }

    fun deleteBtDeviceId(id: Long) {
        database.currentBlDeviceDAO().deleteById(id)
    }
}
