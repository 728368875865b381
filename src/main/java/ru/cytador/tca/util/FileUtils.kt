/*
 * A singleton of helpers for the app's file and storage work: listing and classifying entries
 * under external storage, finding storage volumes and their capacity, writing data-URL payloads
 * and text to files, copying streams, walking directory trees, reading phone contacts and sharing
 * a file through a chooser. Paths given to getFile and getTypeFile are relative and are joined to
 * the external storage root, and getRelativePath strips that root again. getStorageDirectories
 * feeds the SD and emulated pickers and the volume count, while the map checks read a path kept by
 * SharedPreferencesHandler. Many methods catch exceptions and return an empty list, -1, a zero
 * pair or false instead of throwing.
 */
package ru.cytador.tca.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Environment
import android.os.StatFs
import android.os.TransactionTooLargeException
import android.os.storage.StorageManager
import android.provider.ContactsContract
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import ru.cytador.tca.data.device.Contact
import ru.cytador.tca.util.extension.getUriMimeType
import timber.log.Timber

object FileUtils {

    /**
     * Root-relative paths elsewhere in this object are appended to this string by plain
     * concatenation, so they need a leading slash.
     */
    fun getRootPath() = Environment.getExternalStorageDirectory().toString()

    /**
     * Re-evaluated on every read; JvmName gives Java callers a rootPath() method.
     */
    val rootPath: String @JvmName("rootPath") get() = getRootPath()

    /**
     * Returns bare names of subdirectories, not full paths. A path that is not a readable
     * directory makes listFiles yield null, which throws on toList and is caught, so the caller
     * gets an empty list.
     */
    fun getListDirectoryFromPath(path: String?): MutableList<String> {
        return try {
            val list = mutableListOf<String>()
            File(path).listFiles().toList().forEach { file ->
                if (file.isDirectory) {
                    list.add(file.name)
                }
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    /**
     * Same handling as getListDirectoryFromPath, but files and directories are both kept.
     */
    fun getListFilesFromPath(path: String?): MutableList<String> {
        return try {
            val list = mutableListOf<String>()
            File(path).listFiles().toList().forEach { file ->
                    list.add(file.name)
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    /**
     * For example "/Download/a.txt" becomes the root followed by "/Download/a.txt"; the file need
     * not exist.
     */
    fun getFile(path: String): File {
        return File(getRootPath() + path)
    }

    // -1: missing or error, 0: directory, 1: file
    fun getTypeFile(path: String): Int {
        // Any exception thrown while checking is reported as -1, the same as a missing path.
        return try {
            val file = File(getRootPath() + path)
            if (file.exists()) {
                if (file.isDirectory) {
                    0
                } else {
                    1
                }
            } else {
                -1
            }
        } catch (e: Exception) {
            -1
        }
    }

    fun getRelativePath(path: String): String {
        // replace removes every occurrence of the root, not only a prefix; a path outside the root
        // comes back unchanged.
        return path.replace(getRootPath(), "")
    }

    /**
     * On the lessApiTIRAMISU branch each app-specific external files dir is cut at
     * "/Android/data/", so "/storage/emulated/0/Android/data/pkg/files" gives
     * "/storage/emulated/0"; the HashSet drops duplicates but keeps no order. On the other branch
     * each StorageVolume adds its directory path, or the literal "primary" when it has none.
     */
    fun getStorageDirectories(context: Context?): Array<String>? {
        return if (VersionApiUtil.lessApiTIRAMISU()) {
            val results: HashSet<String> = HashSet<String>()
            val externalDirs = ContextCompat.getExternalFilesDirs(context!!, null)
            for (file in externalDirs) {
                if (file != null) {
                    val absolutePath: String = file.absolutePath
                    val index = absolutePath.indexOf("/Android/data/")
                    if (index >= 0 && index <= absolutePath.length) {
                        val adjusted = absolutePath.substring(0, index)
                        results.add(adjusted)
                    }
                }
            }
            results.toTypedArray()
        } else {
            val storageManager = context?.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolumes = storageManager.storageVolumes
            val result = ArrayList<String>()
            for (storageVolume in storageVolumes) {
                if (storageVolume.directory?.path != null) {
                    val path = storageVolume.directory!!.path
                    result.add(path)
                } else {
                    result.add("primary")
                }
            }
            result.toTypedArray<String>()
        }
    }

    /**
     * The first entry without "emulated" counts as the SD card; if every entry contains it, the
     * second entry is returned.
     */
    fun getStorageDirectorySD(context: Context): String {
        val list = getStorageDirectories(context)!!.toList()
        return list.firstOrNull { path -> !path.contains("emulated") }
            ?: list[1]
    }

    /**
     * The first entry containing "emulated" wins; otherwise the first entry is returned.
     */
    fun getStorageDirectoryEmulated(context: Context): String {
        val list = getStorageDirectories(context)!!.toList()
        return list.firstOrNull { path -> path.contains("emulated") }
            ?: list[0]
    }

    fun loadFolderOnEmulated(): Boolean {
        // A substring check on the saved map-load path.
        return SharedPreferencesHandler.getSharedMapLoadPreference().contains("emulated")
    }

    fun getSizeStorageDirectories(context: Context): Int {
        return getStorageDirectories(context)!!.toList().size
    }

    /**
     * Returns total and available bytes of the filesystem holding path; any failure yields (0, 0),
     * which callers cannot tell apart from an empty volume.
     */
    fun getTotalAvailableSizeStorage(path: String): Pair<Long, Long> {
        try {
            val fileDir = File(path)
            val statFs = StatFs(fileDir.path)
            return Pair(statFs.totalBytes, statFs.availableBytes)
        }catch (e: Exception){
            e.printStackTrace()
        }
        return Pair(0L, 0L)
    }

    /**
     * Writes to Downloads as tca_<yyyy-MM-dd HH_mm>.<type>, with colons replaced; two saves of one
     * type in the same minute overwrite each other because append is false.
     */
    fun saveFileFromBase64(data: String, mimeType: String, type: String
    ): Boolean{
        return try {
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime()).toString().replace(":", "_")
            val fileReport = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/tca_" + currentTime + "." + type)

            val byteArray = when(type){
                "svg" -> {
                    // SVG data is URL-encoded text: the prefix is stripped, the rest URL-decoded
                    // and turned back into bytes. The two branches differ only in the decode
                    // overload.
                    val urlEncoded = data.replaceFirst("data:application/xml,", "")
                    if (VersionApiUtil.moreEqualApiTIRAMISU()) {
                        val decodedString: String =
                            URLDecoder.decode(urlEncoded, StandardCharsets.UTF_8)
                        decodedString.toByteArray()
                    } else {
                        val decodedString: String = URLDecoder.decode(urlEncoded, "UTF-8")
                        decodedString.toByteArray()
                    }
                }
                else -> {
                    // The prefix is built into a regular expression from mimeType; only its first
                    // match is removed and the remainder is Base64-decoded.
                    data.replaceFirst("data:$mimeType;base64,".toRegex(), "")
                        .let { Base64.decode(it, Base64.DEFAULT) }
                }
            }

            val osf = FileOutputStream(fileReport, false)
            osf.write(byteArray)
            osf.flush()
            osf.close()
            return true
        } catch (e: Exception) {
            false
        }
    }

    @Throws(IOException::class)
    fun copyInputStreamToFile(inputStream: InputStream, file: File) {
        FileOutputStream(file, false).use { outputStream ->
            val buffer = ByteArray(8 * 1024)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
        }
    }

    /**
     * Reads one row per phone number, so a person with two numbers gives two entries. The list
     * hash, which depends on element order, is compared with hashContactBook; only when there is
     * no earlier hash or it differs is contactList replaced and true returned.
     */
    fun loadContacts(context: Context, hashContactBook: Int?, contactList: ArrayList<Contact>): Boolean {
        try {
            val listContactSend = arrayListOf<Contact>()
            val phones: Cursor? = context.contentResolver
                .query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null
                )
            // A null cursor makes this throw, which lands in the catch and returns false.
            while (phones?.moveToNext()!!) {
                val name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) ?: ""
                val phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))!!
                listContactSend.add(Contact(name, phoneNumber))
            }
            phones.close()
            val hashCurrent = listContactSend.hashCode()
            val diff = hashContactBook == null || hashCurrent != hashContactBook
            if (diff) {
                contactList.clear()
                contactList.addAll(listContactSend)
            }
            listContactSend.clear()
            return diff
        }catch (e: Exception){
            e.printStackTrace()
            // Errors go to SystemLog and return false, the same result as an unchanged book.
            SystemLog.sendError(LogEvent.LogError(e, Date()))
            return false
        }
    }

    fun checkMapFile(): Boolean {
        return File(SharedPreferencesHandler.getSharedMapLoadPreference()).exists()
    }

    /**
     * Replaces any existing path/name.type with value's bytes; an IOException is only printed and
     * the caller is not told.
     */
    fun saveFile(path: String, name: String, type: String, value: String) {
        val file = File(path, "$name.$type")
        try {
            val stream = FileOutputStream(file)
            stream.write(value.toByteArray())
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun getFolderSize(path: String): Long {
        var length: Long = 0
        // Sums length() of every walked entry, including the root and the directories themselves.
        File(path).walkTopDown().forEach {
            length += it.length()
        }
        return length
    }

    /**
     * Recurses into subdirectories and appends matches without clearing fileList; the match is a
     * plain suffix, so "txt" also matches "notatxt". Unreadable directories are skipped.
     */
    fun findFilesByType(directory: File, type: String, fileList: ArrayList<File>) {
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    findFilesByType(file, type, fileList)
                } else if (file.name.endsWith(type)) {
                    fileList.add(file)
                }
            }
        }
    }

    /**
     * Creates each missing directory between originPath and path, dropping the last segment as a
     * file name: originPath "/a", path "/a/b/c/f.txt" gives pathDiff "b/c/f.txt" and creates
     * "/a/b" and "/a/b/c".
     */
    fun createDirectoryToPath(path: String, originPath: String){
        val pathDiff = File(path).toRelativeString(
            File(originPath)
        )
        var pathChecker = ""
        pathDiff.split("/").filter { it.isNotEmpty() }.dropLast(1).forEach {
            pathChecker = "$pathChecker/$it"
            if (!File("$originPath$pathChecker").exists()) File("$originPath$pathChecker").mkdirs()
        }
    }

    fun sentFileIntent(context: Context, path: String) {

        Timber.d("ОТправляем")
        val file = File(path)
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context,
            "ru.cytador.tca.production.provider", file)

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sendIntent.type = context.getUriMimeType(file.absolutePath, uri)
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Also grants read access to the "android" package, the system chooser itself, besides the
        // flag carried by the intent.
        context.grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(sendIntent, "Куда отправить?"))
        } catch (e: ActivityNotFoundException) {
            Timber.e("ActivityNotFoundException")
        } catch (e: RuntimeException) {
            // An oversized intent payload arrives as a RuntimeException wrapping
            // TransactionTooLargeException; every failure is only logged.
            if (e.cause is TransactionTooLargeException) {
                Timber.e("RuntimeException")
            } else {
                Timber.e(e.printStackTrace().toString())
            }
        } catch (e: Exception) {
            Timber.e(e.printStackTrace().toString())
        }
    }

    private val mTag = "MainFragment"

    fun getListFileDirectory(path: String?): String{
        var all = ""
        // Each name is followed by a newline, so a non-empty result ends with "\n".
        File(path).listFiles().forEach { all = "$all${it.name}\n"}
        return all
    }

    fun getLastStringDelimiter(str:String, delimiter: String): String {
        // ("a/b/c", "/") gives "c"; without the delimiter the whole string is returned.
        return str.substringAfterLast(delimiter, str)
    }

}
