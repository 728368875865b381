package ru.cytador.tca.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

//gps_coordinates | id, location, date, web
//Сущность с маркером
@Entity(tableName = "GPS_COORDINATES")
data class GpsCoordinatesEntity(

    @PrimaryKey(autoGenerate = true)
    val id: Long?,

    @ColumnInfo(name = "location")
    val location: String,

    @ColumnInfo(name = "date")
    val date: Long,

    @ColumnInfo(name = "web")
    val web: Boolean
)
