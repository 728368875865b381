package ru.cytador.tca.util.filesoperation

import com.google.gson.Gson
import ru.cytador.tca.TcaApp
import ru.cytador.tca.openapi.ResultFileOperationData
import ru.cytador.tca.openapi.StorageFile

internal suspend fun ManagerFileSystem.readStorageFileOperation(storageFile: StorageFile) {
    // A missing record is reported as NO_STORAGE_DB rather than thrown; a null storageFile.path
    // throws before either report.
    TcaApp.instance.repository.getByPathStorageFile(storageFile.path!!)?.let {
        sendToSse(
            ResultFileOperationData(
                storageFile.path,
                "READ_STORAGE_FILE",
                Gson().toJson(
                    StorageFile(
                        it.path,
                        it.type,
                        it.metaData,
                        it.size,
                        it.absolutePath,
                        it.dataCreate,
                        it.lastModif
                    )
                ),
                result = "SUCCESS"
            )
        )
    } ?: run {
        sendToSse(
            ResultFileOperationData(
                storageFile.path,
                "READ_STORAGE_FILE",
                result = "NO_STORAGE_DB"
            )
        )
    }
}
