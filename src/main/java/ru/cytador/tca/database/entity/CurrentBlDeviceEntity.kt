package ru.cytador.tca.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

//Сущность Блютуз сданных
@Entity(tableName = "CURRENT_BT_DEVICES")
data class CurrentBlDeviceEntity(

    @PrimaryKey(autoGenerate = true)
    val id: Long?,

    @ColumnInfo(name = "name")
    val btDevice: String?
)
