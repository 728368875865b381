package ru.cytador.tca.util.filesoperation

import java.io.File
import ru.cytador.tca.openapi.ArchiveOperationData
import ru.cytador.tca.openapi.ResultFileOperationData

internal suspend fun ManagerFileSystem.archiveOperation(file: File, operationData: ArchiveOperationData) {
    // A single file is zipped from storageFile.path, a folder from the file itself. Both write to
    // operationData.path, and a null storageFile or path throws.
    if (file.isFile) {
        zipFile(operationData.storageFile!!.path!!, operationData.path)
    } else {
        zipFolder(file, File(operationData.path))
    }
    sendToSse(
        ResultFileOperationData(
            operationData.storageFile?.path!!,
            "ARCHIVE",
            result = "SUCCESS"
        )
    )
}
