package ru.cytador.tca.util.filesoperation

import ru.cytador.tca.TcaApp

/**
 * Only calls the repository; nothing here touches the file on disk.
 */
internal suspend fun deleteFileDbOperation(path: String) {
    TcaApp.instance.repository.deleteByPathStorageFile(path)
}
