package ru.cytador.tca.web

import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID

/**
 * WorkManager hands out a new LiveData at each getWorkInfoByIdLiveData call, so a check for
 * observers or a removal on it never reaches the one observed. One LiveData is kept here per work
 * id and kind of watcher (a work may have one watcher of each kind); it is only touched on the
 * main thread.
 */
private val workInfoLiveDataById = HashMap<Pair<UUID, Class<*>>, LiveData<WorkInfo>>()

internal fun WorkManager.workInfoLiveData(id: UUID, watcher: Class<*>): LiveData<WorkInfo> =
    workInfoLiveDataById.getOrPut(id to watcher) { getWorkInfoByIdLiveData(id) }
