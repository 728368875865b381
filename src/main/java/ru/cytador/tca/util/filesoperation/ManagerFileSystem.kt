/*
 * Serves file requests that arrive by path: open puts a stream into a shared map keyed by the path
 * string, read, write and append look that entry up, check its mode and refresh its last-use time,
 * and close shuts the stream and removes the entry. Every request sends a ResultFileOperationData
 * through ManagerSSE, and most also return the same status. Operations that act on a whole path
 * (delete, archive, send intent) refuse any path that is still in the map. A loop started in init
 * closes entries that have been idle for more than three minutes, until destroy stops it. File
 * records are kept in step through the TcaApp repository, and the zip helpers pack and unpack
 * files for the archive jobs.
 */
package ru.cytador.tca.util.filesoperation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.TransactionTooLargeException
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cytador.tca.TcaApp
import ru.cytador.tca.data.filemanager.OpenDataFile
import ru.cytador.tca.data.filemanager.OpenOperationAttributeEnum
import ru.cytador.tca.database.entity.StorageFileEntity
import ru.cytador.tca.openapi.ArchiveOperationData
import ru.cytador.tca.openapi.ListStorageFile
import ru.cytador.tca.openapi.OpenOperationData
import ru.cytador.tca.openapi.ReadDirOperationData
import ru.cytador.tca.openapi.ReadOperationData
import ru.cytador.tca.openapi.ResultFileOperationData
import ru.cytador.tca.openapi.StorageFile
import ru.cytador.tca.openapi.WriteAppendOperationData
import ru.cytador.tca.util.getMimeType
import ru.cytador.tca.util.extension.getUriMimeType
import ru.cytador.tca.web.ManagerSSE
import timber.log.Timber

/**
 * context builds FileProvider URIs and starts share choosers. scope runs the idle sweep and every
 * background job, so they are cancelled when its lifecycle ends.
 */
class ManagerFileSystem(private val context: Context, private val scope: LifecycleCoroutineScope, private val managerSSE: ManagerSSE) {

    private val mTag = "ManagerFileSystem"

    // the requests and the sweep below reach it from several threads
    private val storageFileOpenMap: MutableLiveData<ConcurrentHashMap<String, OpenDataFile>> by lazy {
        // The key is the path string exactly as the client sent it, so two spellings of one file
        // are two entries. value is set once here and never replaced, which the many value!! calls
        // rely on.
        MutableLiveData(ConcurrentHashMap<String, OpenDataFile>())
    }

    /**
     * The sweep loop tests this flag once per pass, so after destroy it exits when its current 10
     * s wait ends.
     */
    private var flag = true

    /**
     * Compared with differences of Date().time, so the unit is milliseconds: 180000 ms is three
     * minutes.
     */
    private val CLOSE_TIME_LIMIT = 180000

    init {
        // Runs every 10 s. Stale entries are first gathered into listFlush and closed afterwards,
        // because close removes entries from the map. Example: last operation at t=0, sweep at
        // t=190000, 190000 > 180000, so the entry is closed. An entry can stay idle for up to
        // about 190 s before a pass catches it.
        scope.launch(Dispatchers.IO) {
            while (flag) {
                val listFlush   = mutableListOf<StorageFile>()
                if(storageFileOpenMap.value!!.size > 0){
                    for(open in storageFileOpenMap.value!!.entries){
                        if ((Date().time - open.value.timeLastOperation ) > CLOSE_TIME_LIMIT ){
                            // This is the StorageFile from the original open request, so close
                            // finds the entry again by the same path key.
                            listFlush.add((open.value.operationData.storageFile!!))
                        }
                    }
                    for(close in listFlush){
                        // This is the same close a client calls: it sends a CLOSE result over SSE
                        // and records the file size, even though no client asked for it.
                        close(close)
                    }
                    listFlush.clear()
                }
                delay(10_000)
            }
        }
    }

    /**
     * Steps, in order: answer ALREADY_OPEN for a path that is already in the map, create or
     * refresh the database record, stop early for directories, create the parent folders, then
     * open a stream according to the attribute. The SSE message carries no attribute, while the
     * returned result does.
     */
    suspend fun open(operationData: OpenOperationData): ResultFileOperationData {
        try {
            Timber.d("Opens Files ${Gson().toJson(operationData)}")
            if (existFileInListOpen(operationData.storageFile?.path!!)) {
                Timber.d("Элемент есть, уйди")
                sendToSse(ResultFileOperationData(
                    operationData.storageFile.path,
                    "OPEN",
                    result = "ALREADY_OPEN"
                ))
                return ResultFileOperationData(
                    operationData.storageFile.path,
                    "OPEN",
                    null,
                    operationData.attribute,
                    "ALREADY_OPEN"
                )
            } else {
                Timber.d("Checnk Open")
                // This runs before any file check below, so every path that was not open gets its
                // record created or refreshed, even when the open later ends in NOT_FILE or
                // ERROR_ATTRIBUTE.
                checkExistFileInDB(operationData.storageFile)
            }
            val file = File(operationData.storageFile.path)
            // A directory path is never put into the map. It is answered with ALREADY_OPEN in the
            // return value only, and nothing is sent over SSE.
            if (file.isDirectory) {
                file.mkdir()
                return ResultFileOperationData(operationData.storageFile.path, "OPEN", null, operationData.attribute, "ALREADY_OPEN")
            }

            // Example: "/data/x/a.txt" gives "/data/x". A path with no "/" gives itself back.
            // mkdirs lets W and A create a file in a folder that does not exist yet.
            val parent = File(operationData.storageFile.path.substringBeforeLast("/"))
            parent.mkdirs()

            Timber.d(" Open 3 ")
            // The attribute must equal one of the enum's attribute strings. R needs an existing
            // file. W opens with append=false, which truncates the file. A opens with append=true.
            // For W and A, FileOutputStream creates a missing file.
            when (operationData.attribute) {
                OpenOperationAttributeEnum.R.attribute -> {
                    if (!file.exists()) {
                        sendToSse(ResultFileOperationData(operationData.storageFile.path, "OPEN", result = "NOT_FILE"))
                        return ResultFileOperationData(operationData.storageFile.path, "OPEN", null, operationData.attribute, "NOT_FILE")
                    }
                    // Each entry holds exactly one stream: fis for R, and fos for W and A. The
                    // time set here is where the idle sweep starts counting.
                    storageFileOpenMap.value!![operationData.storageFile.path] = OpenDataFile(FileInputStream(file), null, operationData, Date().time)
                }
                OpenOperationAttributeEnum.W.attribute -> {
                    storageFileOpenMap.value!![operationData.storageFile.path] = OpenDataFile(null, FileOutputStream(file, false), operationData, Date().time)
                    Timber.d("Открыли на чтение")
                }
                OpenOperationAttributeEnum.A.attribute -> {
                    storageFileOpenMap.value!![operationData.storageFile.path] = OpenDataFile(null, FileOutputStream(file, true), operationData, Date().time)
                }
                else -> {
                    sendToSse(ResultFileOperationData(
                        operationData.storageFile.path,
                        "OPEN",
                        result = "ERROR_ATTRIBUTE"))
                    return ResultFileOperationData(
                        operationData.storageFile.path,
                        "OPEN",
                        null,
                        operationData.attribute,
                        "ERROR_ATTRIBUTE")
                }
            }
            Timber.d("отправили success")
            sendToSse(ResultFileOperationData(operationData.storageFile.path, "OPEN", result = "SUCCESS"))
            return  ResultFileOperationData(operationData.storageFile.path, "OPEN", result = "SUCCESS",  attribute = operationData.attribute)
        } catch (e: Exception) {
            sendToSse(ResultFileOperationData(operationData.storageFile?.path!!, "OPEN", result = "ERROR", errorData = e.toString() ))
            return  ResultFileOperationData(operationData.storageFile.path, "OPEN", result = "ERROR", errorData = e.toString(), attribute = operationData.attribute)
        }
    }

    /**
     * Works only on an entry opened in R mode. A size below 1 reads the rest of the stream, and
     * any other size reads at most that many bytes from the current position. typeData picks text
     * or raw bytes for the SSE message. The returned result always carries the text decode.
     */
    suspend fun read(operationData: ReadOperationData): ResultFileOperationData {
        try{
            if (!existFileInListOpen(operationData.storageFile?.path!!)) {
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "READ", result = "NOT_OPEN"))
                return  ResultFileOperationData(operationData.storageFile.path, "READ", result = "NOT_OPEN")
            }
            // checkAttribute is exact string equality, so an entry opened for W or A is refused
            // here.
            if (!checkAttribute(storageFileOpenMap.value!![operationData.storageFile.path]!!.operationData.attribute, OpenOperationAttributeEnum.R.attribute)) {
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "READ", result = "ERROR_ATTRIBUTE"))
                return  ResultFileOperationData(operationData.storageFile.path, "READ", result = "ERROR_ATTRIBUTE")
            }

            // The time is refreshed before the read, so a slow or failing read still counts as
            // activity for the idle sweep.
            storageFileOpenMap.value!![operationData.storageFile.path]!!.timeLastOperation = Date().time

            if (operationData.size < 1 ) {
                // readBytes consumes the stream to its end. A second call on the same entry
                // therefore returns an empty array, which is reported as SUCCESS with size 0.
                val array = storageFileOpenMap.value!![operationData.storageFile.path]!!.fis!!.readBytes()
                if (operationData.typeData)
                    sendToSse(ResultFileOperationData(operationData.storageFile.path, "READ",  data = array.decodeToString(), result = "SUCCESS", size = array.size.toLong() ))
                else
                    sendToSse(ResultFileOperationData(operationData.storageFile.path, "READ",  byteArray = array, result = "SUCCESS", size = array.size.toLong() ))
                return  ResultFileOperationData(operationData.storageFile.path, "READ", data = array.decodeToString(),  result = "SUCCESS", size = array.size.toLong())
            } else {
                // size is a Long cut to Int. Example: size=4096 with 1000 bytes left gives
                // count=1000 and a 1000-byte array, and the next call gives count=-1, which
                // becomes an empty array.
                val buffer = ByteArray(operationData.size.toInt())
                val count = storageFileOpenMap.value!![operationData.storageFile.path]!!.fis!!.read(buffer, 0, operationData.size.toInt())
                // only the bytes read are sent: fewer than asked near the end, none after it
                val array = buffer.copyOf(maxOf(count, 0))
                // decodeToString uses UTF-8 and puts replacement characters where bytes are
                // malformed, so a chunk that splits a multi-byte character changes the text at
                // that edge.
                if (operationData.typeData)
                    sendToSse(ResultFileOperationData(operationData.storageFile.path, "READ", data = array.decodeToString(), result = "SUCCESS", size = array.size.toLong()))
                else
                    sendToSse(ResultFileOperationData(operationData.storageFile.path, "READ", byteArray = array, result = "SUCCESS", size = array.size.toLong()))
                return  ResultFileOperationData(operationData.storageFile.path,  "READ", data = array.decodeToString(), result = "SUCCESS", size = array.size.toLong())
            }

        } catch (e:Exception){
            sendToSse(ResultFileOperationData(operationData.storageFile?.path!!, "READ", result = "ERROR", errorData = e.toString()))
            return  ResultFileOperationData(operationData.storageFile.path, "READ", result = "ERROR", errorData = e.toString())
        }
    }

    /**
     * Works only on an entry opened in W mode. Text data is encoded with toByteArray (UTF-8), and
     * otherwise byteArray is written as it is. After the write the database modification time and
     * the entry's last-use time are both updated. If the write throws, neither is updated.
     */
    suspend fun write(operationData: WriteAppendOperationData): ResultFileOperationData {
        try {
            Timber.d("Начинаем чтение")
            if (!existFileInListOpen(operationData.storageFile?.path!!)) {
                Timber.d("Файд не открыт, ты в пролёте")
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "NOT_OPEN"))
                return  ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "NOT_OPEN")
            }
            // Entries opened with A also hold an fos, but they are refused here. Appending goes
            // only through append.
            if (!checkAttribute(storageFileOpenMap.value!![operationData.storageFile.path]!!.operationData.attribute, OpenOperationAttributeEnum.W.attribute)) {
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "ERROR_ATTRIBUTE"))
                return  ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "ERROR_ATTRIBUTE")
            }
            Timber.d("Готовимся писать")
            if (operationData.typeData)
                storageFileOpenMap.value!![operationData.storageFile.path]!!.fos!!.write(operationData.data.toByteArray())
            else
                storageFileOpenMap.value!![operationData.storageFile.path]!!.fos!!.write(operationData.byteArray)

            sendToSse(ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "SUCCESS"))

            // The modification time is stored as the millisecond timestamp in string form.
            TcaApp.instance.repository.updateModifStoragePath(operationData.storageFile.path,Date().time.toString())
            storageFileOpenMap.value!![operationData.storageFile.path]!!.timeLastOperation = Date().time
            return  ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "SUCCESS")
        } catch (e: Exception){
            sendToSse(ResultFileOperationData(operationData.storageFile?.path!!, "WRITE", result = "ERROR", errorData = e.toString()))
            return  ResultFileOperationData(operationData.storageFile.path, "WRITE", result = "ERROR", errorData = e.toString())
        }
    }

    /**
     * Same flow as write, except the entry must be in A mode. Because its stream was opened with
     * append=true, every write lands at the end of the file.
     */
    suspend fun append(operationData: WriteAppendOperationData): ResultFileOperationData {
        try {
            if (!existFileInListOpen(operationData.storageFile?.path!!)) {
                Timber.d("Файд не открыт, ты в пролёте")
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "NOT_OPEN"))
                return  ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "NOT_OPEN")
            }
            if (!checkAttribute(storageFileOpenMap.value!![operationData.storageFile.path]!!.operationData.attribute, OpenOperationAttributeEnum.A.attribute)) {
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "ERROR_ATTRIBUTE"))
                return  ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "ERROR_ATTRIBUTE")
            }
            if (operationData.typeData)
                storageFileOpenMap.value!![operationData.storageFile.path]!!.fos!!.write(operationData.data.toByteArray())
            else
                storageFileOpenMap.value!![operationData.storageFile.path]!!.fos!!.write(operationData.byteArray)
            sendToSse(ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "SUCCESS"))
            TcaApp.instance.repository.updateModifStoragePath(operationData.storageFile.path,Date().time.toString())
            storageFileOpenMap.value!![operationData.storageFile.path]!!.timeLastOperation = Date().time
            return  ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "SUCCESS")
        } catch (e: Exception){
            sendToSse(ResultFileOperationData(operationData.storageFile?.path!!, "APPEND", result = "ERROR", errorData = e.toString()))
            return  ResultFileOperationData(operationData.storageFile.path, "APPEND", result = "ERROR", errorData = e.toString())
        }
    }

    /**
     * Called by clients and by the idle sweep. The stream is closed and the entry removed before
     * SUCCESS is sent, and only after that is the file length stored in the database.
     */
    suspend fun close(storageFile: StorageFile?): ResultFileOperationData {
        try{
            if (!existFileInListOpen(storageFile?.path!!)) {
                Timber.d("Файд не открыт, ты в пролёте")
                sendToSse(ResultFileOperationData(storageFile.path, "CLOSE", result = "NOT_OPEN"))
                return  ResultFileOperationData(storageFile.path, "CLOSE", result = "NOT_OPEN")
            }
            // The safe calls are needed because only one of fis and fos is set for any entry.
            storageFileOpenMap.value!![storageFile.path]!!.fis?.close()
            storageFileOpenMap.value!![storageFile.path]!!.fos?.close()
            // If closing a stream throws, this removal is skipped: the entry stays in the map and
            // ERROR is reported.
            storageFileOpenMap.value!!.remove(storageFile.path)

            sendToSse(ResultFileOperationData(storageFile.path, "CLOSE", result = "SUCCESS"))

            // The length is read after the stream is closed, so it includes everything written
            // through it. File.length() gives 0 for a missing file.
            TcaApp.instance.repository.updateSizeStoragePath(storageFile.path,File(storageFile.path).length(),Date().time.toString())
            return  ResultFileOperationData(storageFile.path, "CLOSE", result = "SUCCESS")
        }catch (e: Exception){
            sendToSse(ResultFileOperationData(storageFile?.path!!, "CLOSE", result = "ERROR", errorData = e.toString()))
            return  ResultFileOperationData(storageFile.path, "CLOSE", result = "ERROR", errorData = e.toString())
        }
    }

    /**
     * The open check and the existence check run on the caller's thread. type true starts
     * archiveOperation and false starts unarchiveOperation, each on the IO dispatcher. This try
     * covers only the synchronous steps, so the launched jobs send their own results.
     */
    fun archive(operationData: ArchiveOperationData) {
        try {
            if (existFileInListOpen(operationData.storageFile?.path!!)) {
                Timber.d("Элемент есть, уйди")
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "ARCHIVE", result = "ALREADY_OPEN"))
                return
            }
            val filePath = File(operationData.storageFile.path)
            if (!filePath.exists()) {
                Timber.d("Это не существующая директория")
                sendToSse(ResultFileOperationData(operationData.storageFile.path, "ARCHIVE", result = "NOT_FILE"))
                return
            }
            if (operationData.type){
                scope.launch(Dispatchers.IO) {
                    archiveOperation(filePath, operationData)
                }
            } else {
                scope.launch(Dispatchers.IO) {
                    unarchiveOperation(filePath, operationData)
                }
            }
        } catch (e: Exception) {
            sendToSse(ResultFileOperationData(operationData.storageFile?.path!!, "ARCHIVE", result = "ERROR", errorData = e.toString()))
        }
    }

    /**
     * Sends the JSON form of ReadDirOperationData holding the names of the directory's direct
     * children. The names are not full paths, and nested folders are not entered. The folder is
     * listed twice, once for the SSE message and once for the return value.
     */
    fun readDir(storageFile: StorageFile): ResultFileOperationData {
        val fileDir = File(storageFile.path)
        if (!fileDir.exists() || !fileDir.isDirectory) {
            Timber.d("Это не существующая директория")
            sendToSse(ResultFileOperationData(storageFile.path!!, "READ_DIR", result = "NOT_FILE"))
            return  ResultFileOperationData(storageFile.path, "READ_DIR", result = "NOT_FILE")
        } else {
            sendToSse(ResultFileOperationData(storageFile.path!!, "READ_DIR", result = "SUCCESS", data = Gson().toJson(ReadDirOperationData(fileDir.list()!!.toList()))))
            return  ResultFileOperationData(storageFile.path, "READ_DIR", result = "SUCCESS", data = Gson().toJson(ReadDirOperationData(fileDir.list()!!.toList())))
        }
    }

    /**
     * Refuses a path that is open, deletes a file directly or a directory depth-first, and judges
     * the outcome by whether the path still exists. The database record is removed in the
     * background only after SUCCESS has been sent.
     */
    fun delete(storageFile: StorageFile) : ResultFileOperationData{
        if (existFileInListOpen(storageFile.path!!)) {
            Timber.d("Элемент есть, уйди")
            sendToSse(ResultFileOperationData(storageFile.path, "DELETE", result = "ALREADY_OPEN"))
            return  ResultFileOperationData(storageFile.path, "DELETE", result = "ALREADY_OPEN")
        }

        val file = File(storageFile.path)
        if (!file.exists()) {
            Timber.d("Файла нет")
            sendToSse(ResultFileOperationData(storageFile.path, "DELETE", result = "NOT_FILE"))
            return  ResultFileOperationData(storageFile.path, "DELETE", result = "NOT_FILE")
        }
        if (file.isFile) {
            file.delete()
        } else {
            deleteRecursive(file)
        }
        // File.delete reports failure only through its Boolean, so the existence check is what
        // turns a partial failure, such as a folder left non-empty, into ERROR.
        if (file.exists()) {
            sendToSse(ResultFileOperationData(storageFile.path, "DELETE", result = "ERROR"))
            return  ResultFileOperationData(storageFile.path, "DELETE", result = "ERROR")
        }
        sendToSse(ResultFileOperationData(storageFile.path, "DELETE", result = "SUCCESS"))
        deleteFileDB(storageFile.path)
        return  ResultFileOperationData(storageFile.path, "DELETE", result = "SUCCESS")
    }

    /**
     * A single file is shared with ACTION_SEND. A directory has every regular file below it
     * gathered and shared with ACTION_SEND_MULTIPLE. Only refusals and exceptions are sent over
     * SSE, and a successful share sends nothing.
     */
    fun sentIntentFile(storageFile: StorageFile){
        try {
            if (existFileInListOpen(storageFile.path!!)) {
                Timber.d("Элемент есть, уйди")
                sendToSse(ResultFileOperationData(storageFile.path, "SEND_INTENT", result = "ALREADY_OPEN"))
                return
            }
            val file = File(storageFile.path)
            if (!file.exists()) {
                Timber.d("Файла нет")
                sendToSse(ResultFileOperationData(storageFile.path, "SEND_INTENT", result = "NOT_FILE"))
                return
            }
            if (file.isFile){
                sentFileIntent(storageFile.path)
            } else {
                val listFile = mutableListOf<String>()
                // walkTopDown also descends into nested folders. Folder entries are skipped, so
                // only files reach the intent.
                File(storageFile.path).walkTopDown().forEach {
                    if(it.isFile)
                        listFile.add(it.absolutePath)
                }
                sentFileMultiplyIntent(listFile)
            }
        } catch (e: Exception) {
            sendToSse(ResultFileOperationData(storageFile.path!!, "SEND_INTENT", result = "ERROR", errorData = e.toString()))
        }
    }

    /**
     * Hands off to readStorageFileOperation on the IO dispatcher. The catch covers only the
     * launch, not the work done in the job.
     */
    fun readStorageFile(storageFile: StorageFile) {
        try {
            scope.launch(Dispatchers.IO) {
                readStorageFileOperation(storageFile)
            }
        } catch (e: Exception) {
            sendToSse(ResultFileOperationData(storageFile.path!!, "READ_STORAGE_FILE", result = "ERROR", errorData = e.toString()))
        }
    }

    /**
     * Copies each stored record into a StorageFile field by field and sends the JSON list with an
     * empty path, since no single file is involved. A null list gives NO_STORAGE_DB, while an
     * empty list gives SUCCESS with no items.
     */
    fun readStorageFileAll() {
        try {
            scope.launch(Dispatchers.IO) {
                val list = TcaApp.instance.repository.getAllStorageFile()
                if (list != null){
                    val listStorage = mutableListOf<StorageFile>()
                    list.forEach{
                        listStorage.add( StorageFile(it.path, it.type, it.metaData, it.size, it.absolutePath, it.dataCreate, it.lastModif)
                    ) }
                    sendToSse(ResultFileOperationData("", "READ_ALL_STORAGE_FILE", result = "SUCCESS", data = Gson().toJson(ListStorageFile(listStorage)) ))
                } else{
                    sendToSse(ResultFileOperationData("", "READ_ALL_STORAGE_FILE", result = "NO_STORAGE_DB"))
                }
            }
        } catch (e: Exception) {
            sendToSse(ResultFileOperationData("", "READ_ALL_STORAGE_FILE", result = "ERROR", errorData = e.toString()))
        }
    }


    /**
     * value is never null after the lazy init, so the !! only turns the safe-call chain back into
     * a plain Boolean.
     */
    private fun existFileInListOpen(path: String): Boolean {
        return storageFileOpenMap.value?.keys?.contains(path)!!
    }

    /**
     * Modes are not combined: a request passes only when its required attribute string equals the
     * one the file was opened with.
     */
    private fun checkAttribute(attributeFile: String, attribute: String): Boolean {
        return attributeFile == attribute
    }

    /**
     * Creates or updates the record for a path. A new record gets size 0 and the current time as
     * both creation and modification time. An existing one keeps its id, size and creation time,
     * and takes type, metaData and absolutePath from the request. A null in any of those three
     * fields throws, so open answers ERROR.
     */
    private suspend fun checkExistFileInDB(storageFile: StorageFile) {
        //Проверка Файла в базе
        val storage = TcaApp.instance.repository.getByPathStorageFile(storageFile.path!!)
        if (storage == null) {
            //Создать новый
            TcaApp.instance.repository.addStorageFile(
                StorageFileEntity(
                    id = null,
                    path = storageFile.path,
                    type = storageFile.type!!,
                    metaData = storageFile.metaData!!,
                    absolutePath = storageFile.absolutePath!!,
                    size = 0L,
                    dataCreate = Date().time.toString(),
                    lastModif = Date().time.toString()
                )
            )
        } else {
            //Обновить существующий
            TcaApp.instance.repository.updateStorageFile(
                StorageFileEntity(
                    id = storage.id,
                    path = storageFile.path,
                    type = storageFile.type!!,
                    metaData = storageFile.metaData!!,
                    absolutePath = storageFile.absolutePath!!,
                    size = storage.size,
                    dataCreate = storage.dataCreate,
                    lastModif = Date().time.toString()
                )
            )
        }

    }

    /**
     * Every status message leaves through this one call, and it is internal so helpers elsewhere
     * in the module can report through the same channel.
     */
    internal fun sendToSse(resultFileOperationData: ResultFileOperationData) {
        managerSSE.sendResultFileOperation(resultFileOperationData)
    }

    /**
     * Fire-and-forget: delete has already sent SUCCESS before this job runs.
     */
    private fun deleteFileDB(path: String) {
        scope.launch(Dispatchers.IO) {
            deleteFileDbOperation(path)
        }
    }

    /**
     * Children are deleted before their parent because File.delete removes a directory only when
     * it is empty.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)
        }
        fileOrDirectory.delete()
    }

     /**
      * Builds a content URI through FileProvider, whose authority string must match a provider
      * declared in the app manifest, and opens a share chooser. The MIME type comes from
      * getUriMimeType. Failures are only logged, and no SSE message is sent for them.
      */
     private fun sentFileIntent(path:String) {
        val file = File(path)
        val uri = FileProvider.getUriForFile(context, "ru.cytador.tca.production.provider", file)

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = context.getUriMimeType(file.absolutePath, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // In addition to the flag on the intent, read access to the URI is granted directly to the
        // package named android.
        context.grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            context.startActivity(Intent.createChooser(intent, "Куда отправить?"))
        } catch (exception: ActivityNotFoundException) {
            Timber.e("ActivityNotFoundException")
        } catch (exception: RuntimeException) {
            // A TransactionTooLargeException cause means the intent was too large to pass to the
            // system.
            if (exception.cause is TransactionTooLargeException) {
                Timber.e("RuntimeException")
            } else {
                Timber.e(exception.printStackTrace().toString())
            }
        } catch (exception: Exception) {
            Timber.e(exception.printStackTrace().toString())
        }
    }

    private fun sentFileMultiplyIntent(listPath: List<String> ) {
        val uriPaths = ArrayList<String>()
        val uris = ArrayList<Uri>()
        listPath.forEach { path ->
            val uri = FileProvider.getUriForFile(context, "ru.cytador.tca.production.provider", File(path))
            uriPaths.add(uri.path!!)
            uris.add(uri)
        }

        // Определите тип контента из списка путей к файлам
        val mimeType = getMimeType(uriPaths)
        val contentType: String = if (mimeType.isEmpty() || mimeType == "*/*") getMimeType(listPath) else mimeType

        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.type = contentType
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ACTION_SEND_MULTIPLE reads its content as an ArrayList<Uri> under EXTRA_STREAM.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        try {
            context.startActivity(Intent.createChooser(intent, "Пыяла"))
        } catch (exception: ActivityNotFoundException) {
        } catch (exception: RuntimeException) {
            if (exception.cause is TransactionTooLargeException) {
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * Writes a zip with a single entry named after the last path segment, for example "/a/b/c.txt"
     * becomes "c.txt". Data is copied in 1 MiB chunks. An existing target is overwritten, and
     * errors are printed and swallowed.
     */
    internal fun zipFile(originFile:String,targetFile:String) {
        try {
            ZipOutputStream(FileOutputStream(targetFile)).use { zipOut ->
                FileInputStream(File(originFile)).use { fis ->
                    val zipEntry = ZipEntry(originFile.substringAfterLast("/"))
                    zipOut.putNextEntry(zipEntry)
                    val bytes = ByteArray(1024 * 1024)
                    var length: Int
                    // The loop stops when read returns -1 at end of file.
                    while (fis.read(bytes).also { length = it } > 0)
                        zipOut.write(bytes, 0, length)
                    zipOut.closeEntry()
                }
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * The root is passed as both arguments so entry names are relative to it. Example: root /a and
     * file /a/b/c.txt give the entry "b/c.txt". The root's own name is not part of any entry, and
     * empty folders produce no entries.
     */
    internal fun zipFolder(sourceFolder: File, outputZipFile: File) {
        ZipOutputStream(FileOutputStream(outputZipFile)).use { zipOut ->
            zipFolder(sourceFolder, sourceFolder, zipOut)
        }
    }

    @Throws(FileNotFoundException::class)
    private fun zipFolder(rootFolder: File, currentFolder: File, out: ZipOutputStream) {
        // listFiles gives null for a non-directory or on an I/O error, and then nothing is added.
        val files = currentFolder.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                zipFolder(rootFolder, file, out)
            } else {
                // Backslashes are turned into "/" because zip entry names use "/" as the
                // separator.
                val relativePath = rootFolder.toPath().relativize(file.toPath()).toString().replace("\\", "/")
                out.putNextEntry(ZipEntry(relativePath))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }

    /**
     * Reads entries in order, resolves each under outputFolder, creates missing parents, and
     * copies file data in 1 KiB chunks. Directory entries only create folders. Errors are printed
     * and not rethrown, so a failing archive can be left half extracted. The stream is closed in
     * finally in every case.
     */
    internal fun unzip(zipFile: File, outputFolder: File) {
        var zis: ZipInputStream? = null
        try {
            zis = ZipInputStream(FileInputStream(zipFile.absolutePath))
            var entry = zis.getNextEntry()
            while (entry != null) {
                // Example with outputFolder /o: the entry "d/f.txt" gives /o/d/f.txt and passes
                // the check below, while "../f.txt" resolves to /f.txt and is skipped. An entry
                // that resolves to /o itself also fails, because the check requires a separator
                // after the folder path.
                val file = File(outputFolder.absolutePath, entry.name)
                // Пропускаем записи, указывающие за пределы целевой папки
                if (!file.canonicalPath.startsWith(outputFolder.canonicalPath + File.separator)) {
                    entry = zis.getNextEntry()
                    continue
                }
                if (!entry.isDirectory()) {
                    val parent = file.parentFile
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs()
                    }
                    FileOutputStream(file).use { bos ->
                        var read: Int
                        val buffer = ByteArray(1024)
                        // Here read returns -1 at the end of the current entry, not at the end of
                        // the whole archive.
                        while ((zis.read(buffer).also({ read = it })) != -1) {
                            bos.write(buffer, 0, read)
                        }
                    }
                } else {
                    file.mkdirs()
                }
                // getNextEntry also closes the current entry before moving on to the next.
                entry = zis.getNextEntry()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            zis?.close()
        }
    }

    /**
     * Only stops the idle sweep. Entries still in the map keep their streams open.
     */
    fun destroy(){
        flag  = false
    }

}
