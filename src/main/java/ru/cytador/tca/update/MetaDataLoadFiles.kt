package ru.cytador.tca.update

/**
 * Data class, so two entries with the same size, crc and both urls compare equal.
 */
data class MetaDataLoadFiles(
    //размер и хеш файла
    val size: Int,
    val crc: String,

    //готовый url для загрузки  файла на сервер
    val upload: String,

    //url для скачивания  файла на устройство
    val download: String
)
