package ru.cytador.tca.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

//Сущность записью о файле
@Entity(tableName = "FILES_STORAGE")
data class StorageFileEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long?,

    @ColumnInfo(name = "mb_tiles_db_path_file")
    val path: String,

    @ColumnInfo(name = "mb_tiles_db_type")
    val type: String?,

    @ColumnInfo(name = "mb_tiles_db_meta_data")
    val metaData: String?,

    @ColumnInfo(name = "mb_tiles_db_absolute_path")
    val absolutePath: String?,

    @ColumnInfo(name = "mb_tiles_db_size_bytes")
    val size: Long?,

    @ColumnInfo(name = "mb_tiles_db_dataCreate")
    val dataCreate: String?,

    @ColumnInfo(name = "mb_tiles_db_last_modification")
    val lastModif: String?


    )
