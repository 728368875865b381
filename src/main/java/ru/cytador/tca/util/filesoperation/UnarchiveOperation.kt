package ru.cytador.tca.util.filesoperation

import java.io.File
import ru.cytador.tca.openapi.ArchiveOperationData
import ru.cytador.tca.openapi.ResultFileOperationData

internal suspend fun ManagerFileSystem.unarchiveOperation(file: File, operationData: ArchiveOperationData) {
    unzip(file, File(operationData.path))
    // SUCCESS is sent only after unzip returns; an exception from unzip skips the report.
    sendToSse(
        ResultFileOperationData(
            operationData.storageFile?.path!!,
            "UNARCHIVE",
            result = "SUCCESS"
        )
    )
}
