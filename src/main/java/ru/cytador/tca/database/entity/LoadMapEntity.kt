package ru.cytador.tca.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

//Сущность с мбтайлс базой
@Entity(tableName = "LOAD_MAPS")
data class LoadMapEntity(

    @PrimaryKey(autoGenerate = true)
    val id: Long?,

    @ColumnInfo(name = "idMap")
    val idMap: String?,

    @ColumnInfo(name = "map")
    val map: String?,

    @ColumnInfo(name = "time")
    val time: String?
)
