package ru.cytador.tca.util.filesoperation

import androidx.lifecycle.MutableLiveData
import ru.cytador.tca.data.filemanager.OpenDataFile

/**
 * This is a factory, not a shared value: each call returns a new LiveData holding an empty map.
 */
internal val StorageFileOpenMap = { MutableLiveData(hashMapOf<String, OpenDataFile>()) }
