package ru.cytador.tca.worker

import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.documentfile.provider.DocumentFile
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.VersionApiUtil
import ru.cytador.tca.util.getMimeType

import timber.log.Timber

/**
 * Направление передачи данных - из папки Download/load в директорию получения данных
 * */
class EventsMoveFilesWorker(
    private val context: Context,
    private val params: WorkerParameters
) : Worker(context, params) {
    /**
     * Relative path of the item being moved, read in doWork before any path is built; both the
     * source under Download/load and the target under the root directory append it.
     */
    private lateinit var linkUpload: String

    private val mTag = "DataPackageDownloadProcess"

    //Размер буфера для перемещения файлов на другие диски
    private val DEFAULT_BUFFER_MOVE_SIZE = 1024 * 1024

    override fun doWork(): Result {
        try {
            // Both input keys are required: a missing key makes the !! throw, and that or any
            // other exception not caught in moveFromDownloads ends in Result.failure().
            linkUpload = this.inputData.getString("linkUpload")!!
            val rootDir = File(this.inputData.getString("rootFilePath")!!)
            return moveFromDownloads(rootDir)
        } catch (e: Exception) {
            return Result.failure()
        }
    }

    //путь исходника файла
    private fun getDownloadPath() =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "load/${linkUpload}")

    /**
     * Target path, e.g. rootDir "/storage/X" and linkUpload "a/b.zip" give "/storage/X/a/b.zip",
     * while the source is Download/load/a/b.zip.
     */
    private fun getPath(rootDir: File) = File(rootDir, linkUpload)

    /**
     * Перемещение данных из папки  Download/load
     */
    private fun moveFromDownloads(rootDir: File): Result {
        try {
            val oldFilePath = getDownloadPath()
            val newFilePath = getPath(rootDir)

            //если папки не хватает и ее нужно создать
            Timber.d(oldFilePath.absolutePath)
            Timber.d(newFilePath.absolutePath)
            // Parent directories of the target are created first so the move or copy has a
            // directory to write into.
            newFilePath.parent?.let { File(it).mkdirs() }

            // When lessApiR() is false, the item is always moved with Files.move; otherwise the
            // target's storage location decides the method.
            if (VersionApiUtil.lessApiR()) {
                //если папка хранилища эмулированная
                if (newFilePath.absolutePath.contains(FileUtils.getStorageDirectoryEmulated(context))) {
                    Timber.d("передаём как обычно ${Paths.get(oldFilePath.toURI())}  -  ${Paths.get(newFilePath.toURI())}")
                    Files.move(
                        Paths.get(oldFilePath.toURI()),
                        Paths.get(newFilePath.toURI()),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                    return Result.success()
                } else if (FileUtils.getSizeStorageDirectories(context) > 1) {
                    //если это SD карта
                    if (newFilePath.absolutePath.contains(FileUtils.getStorageDirectorySD(context))) {
                        Timber.d("Передаём по SAF")
                        // Folders are created through the document tree first, because
                        // getFileOutputStreamSync walks existing levels with findFile; the source
                        // is deleted only after the copy has finished, which turns copy plus
                        // delete into a move.
                        createFolderSAF(linkUpload)
                        moveFileSAF(oldFilePath, newFilePath)
                        deleteRecursive(oldFilePath)
                        return Result.success()
                    }
                    return Result.failure()
                }
                return Result.failure()
            } else {
                Timber.d("передаём как обычно ${Paths.get(oldFilePath.toURI())}  -  ${Paths.get(newFilePath.toURI())}")
                Files.move(
                    Paths.get(oldFilePath.toURI()),
                    Paths.get(newFilePath.toURI()),
                    StandardCopyOption.REPLACE_EXISTING
                )
                Timber.d("Успеж как обычно")
                return Result.success()
            }
        } catch (e: IOException) {
            Timber.d("Что ошибка или чо ${
                e.printStackTrace()
            }")
            e.printStackTrace()
            return Result.failure()
        }
    }

    /**
     * Copies the source file's bytes into the target stream in chunks; read returns -1 at end of
     * file, which ends the loop.
     */
    private fun moveFileSAF(sourcePath: File, targetPath: File) {
        val outputStream = getFileOutputStreamSync(sourcePath.absolutePath, targetPath.absolutePath)
        val inputStream = FileInputStream(sourcePath)

        // both are closed, so the copy is flushed before the source is deleted
        outputStream!!.use { inputStream.use {
            val buffer = ByteArray(DEFAULT_BUFFER_MOVE_SIZE)
            var size = inputStream.read(buffer)
            while (size >= 0) {
                outputStream.write(buffer, 0, size)
                size = inputStream.read(buffer)
            }
        } }
    }

    /**
     * Открытие потока записи в целевой файл (на SD карте - через SAF)
     */
    private fun getFileOutputStreamSync(originPath: String, destPath: String): OutputStream? {
        // The document-tree stream is used only when lessApiR() is true and the target lies under
        // the saved SD load path; otherwise a plain FileOutputStream is opened.
        return if (VersionApiUtil.lessApiR() && destPath.contains(SharedPreferencesHandler.getSharedSdLoadPath())) {
            // An existing target is removed first so that createFile does not meet an entry with
            // the same name.
            if (File(destPath).exists()) deleteFileSAF(destPath)

            var dirDocument = DocumentFile.fromTreeUri(context, Uri.parse(SharedPreferencesHandler.getSharedSdLoadURI()))
            // Path segments relative to the SD root, e.g. root "/storage/AB" and target
            // "/storage/AB/kpo/a/b.zip" give ["kpo","a","b.zip"]; all but the last are walked as
            // folders, and the last becomes the file name.
            val dirs = destPath.replace(
                SharedPreferencesHandler.getSharedSdLoadPath() + "/",
                ""
            ).split("/").filter { it.isNotEmpty() }

            dirs.dropLast(1).forEach { currentDir ->
                dirDocument = dirDocument?.findFile(currentDir)
            }

            // createFile takes a MIME type first: the one of the origin's extension, e.g.
            // "application/zip" for "/x/f.zip", or a plain binary type when none is known.
            val resultFile = dirDocument!!.createFile(
                originPath.getMimeType().ifEmpty { "application/octet-stream" },
                dirs.last()
            )
            // Mode "wt" opens the new document for writing with truncation.
            context.contentResolver.openOutputStream(resultFile!!.uri, "wt")!!
        } else {
            FileOutputStream(File(destPath))
        }
    }

    /**
     * Walks every segment, including the file name, from the tree root and deletes the document
     * reached at the end.
     */
    private fun deleteFileSAF(path: String) {
        val destPath = path.replace(SharedPreferencesHandler.getSharedSdLoadPath() + "/", "")
        val uri = Uri.parse(SharedPreferencesHandler.getSharedSdLoadURI())
        var dirDocument = DocumentFile.fromTreeUri(context, uri)
        destPath.split("/").filter { it.isNotEmpty() }.forEach { currentDir ->
            dirDocument = dirDocument?.findFile(currentDir)
        }

        dirDocument!!.delete()
    }

    /**
     * Удаление по пути
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()!!) {
                deleteRecursive(child)
            }
        }

        fileOrDirectory.delete()
    }

    /**
     * Создание папок по пути
     */
    private fun createFolderSAF(upload: String) {
        // The "/kpo" prefix is added before splitting, and dropLast(1) skips the file name; e.g.
        // "/a/b.zip" gives segments ["kpo","a","b.zip"], and only kpo and a are found or created.
        val path = "/kpo${upload}"
        Timber.d("PATHER $path")
        val dirs =
            path.split("/").filter { it.isNotEmpty() }
        var dirDocument =
            DocumentFile.fromTreeUri(applicationContext, Uri.parse(SharedPreferencesHandler.getSharedSdLoadURI()))
        var dirFile = ""

        dirs.dropLast(1).forEach { currentDir ->
            val dirToCreate = SharedPreferencesHandler.getSharedSdLoadPath() + dirFile + "/" + currentDir
            // Existence is checked on the plain file path built from dirFile, while creation and
            // navigation go through the document tree, so both must describe the same folder.
            if (File(dirToCreate).exists()) {
                dirDocument = dirDocument?.findFile(currentDir)
                dirFile = "${dirFile}/${currentDir}"
            } else {
                dirDocument!!.createDirectory(currentDir)
                dirDocument = dirDocument!!.findFile(currentDir)
                dirFile = "${dirFile}/${currentDir}"
            }
        }
    }
}
