package ru.cytador.tca.data.filemanager

import java.io.FileInputStream
import java.io.FileOutputStream
import ru.cytador.tca.openapi.OpenOperationData

/**
 * An opened file: its stream for the attribute it was opened with.
 */
data class OpenDataFile(
    val fis: FileInputStream?,
    val fos: FileOutputStream?,
    val operationData: OpenOperationData,
    var timeLastOperation: Long
)
