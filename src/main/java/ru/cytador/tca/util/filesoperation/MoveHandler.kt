/*
 * Moves the map store in two stages. getStatusMoveOperation runs the checks synchronously, writes
 * the resulting status as JSON to the caller's stream and closes it. Only on START_OPERATION does
 * it launch move on the IO dispatcher in the given scope. check is what assigns target, and move
 * reads it, so move can only follow a check that reached START_OPERATION. Progress and the outcome
 * go out through the fragment's managerSSE, because the answer stream is already closed by then.
 */
package ru.cytador.tca.util.filesoperation

import androidx.lifecycle.LifecycleCoroutineScope
import com.google.gson.Gson
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.cytador.tca.MainFragmentBase
import ru.cytador.tca.R
import ru.cytador.tca.data.webview.StatusMoveEnum
import ru.cytador.tca.data.webview.StatusMoveOperationEnum
import ru.cytador.tca.openapi.StatusMove
import ru.cytador.tca.openapi.StatusMoveOperation
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.VersionApiUtil

/**
 * Moves the map store between the device and the SD card: answers whether the move starts, then
 * reports its progress on the event stream and makes the moved store the load folder.
 */
class MoveHandler(
    private val mainFragment: MainFragmentBase,
    private val outputStream: OutputStream,
    private val scope: LifecycleCoroutineScope
) {
    /**
     * requireContext throws if the fragment is not attached when the handler is built.
     */
    private val context = mainFragment.requireContext()
    /**
     * The source folder is read from the preference once, at construction.
     */
    private val source = File(SharedPreferencesHandler.getSharedMapLoadPreference())
    private lateinit var target: File

    fun getStatusMoveOperation() {
        // Any exception inside the checks becomes PROGRAM_ERROR instead of reaching the caller.
        val status = try {
            check()
        } catch (e: Exception) {
            StatusMoveOperationEnum.PROGRAM_ERROR
        }
        outputStream.write(Gson().toJson(StatusMoveOperation(status.name)).toByteArray())
        // The answer is closed before the move is launched, so it reports only whether the move
        // starts.
        outputStream.close()
        if (status == StatusMoveOperationEnum.START_OPERATION) {
            scope.launch(Dispatchers.IO) { move() }
        }
    }

    private fun check(): StatusMoveOperationEnum {
        // The first failing check decides the answer. With fewer than two storage directories the
        // answer is NOT_FOUND_SD, even on an API level that would also fail.
        if (FileUtils.getSizeStorageDirectories(context) < 2) return StatusMoveOperationEnum.NOT_FOUND_SD
        if (VersionApiUtil.lessApiR()) return StatusMoveOperationEnum.NO_NATIVE_SD
        if (!source.exists()) return StatusMoveOperationEnum.NOT_FOUND_ORIGIN_FOLDER
        val device = FileUtils.getStorageDirectoryEmulated(context)
        // A store on device storage goes to the SD card; anything else goes to device storage.
        val targetRoot = if (source.path.startsWith(device)) FileUtils.getStorageDirectorySD(context) else device
        target = File(targetRoot, Constants.getResourceString(R.string.store_default))
        // An existing target folder is neither merged nor overwritten.
        if (target.exists()) return StatusMoveOperationEnum.FOUND_TARGET_FOLDER
        if (FileUtils.getFolderSize(source.path) > FileUtils.getTotalAvailableSizeStorage(targetRoot).second) {
            return StatusMoveOperationEnum.ERROR_SIZE
        }
        return StatusMoveOperationEnum.START_OPERATION
    }

    private fun move() {
        val managerSSE = mainFragment.managerSSE
        // coerceAtLeast(1) prevents division by zero for an empty folder. For example, 150 of 200
        // bytes copied reports 75.
        val total = FileUtils.getFolderSize(source.path).coerceAtLeast(1)
        var copied = 0L
        try {
            // walkTopDown visits each directory before its contents, so mkdirs runs before the
            // files inside are copied. copyTo throws if a copy already exists.
            source.walkTopDown().forEach { file ->
                val copy = File(target, file.relativeTo(source).path)
                if (file.isDirectory) {
                    copy.mkdirs()
                } else {
                    file.copyTo(copy)
                    copied += file.length()
                    managerSSE.sendStatusMoveOperation(StatusMove((copied * 100 / total).toInt(), StatusMoveEnum.WORK.name))
                }
            }
            // The source is deleted only after every file has been copied. A failure before this
            // point leaves the source intact and a partial target behind.
            source.deleteRecursively()
            SharedPreferencesHandler.setMapsFolder(target.path)
            managerSSE.sendStatusMoveOperation(StatusMove(100, StatusMoveEnum.SUCCESS.name))
        } catch (e: Exception) {
            // The failure carries the percentage reached before the exception.
            managerSSE.sendStatusMoveOperation(StatusMove((copied * 100 / total).toInt(), StatusMoveEnum.FAIL.name))
        }
    }
}
