/*
 * Prepares first-run state for the app: checks and writes the map configuration in
 * SharedPreferencesHandler, and creates the store folder with its fixed subfolders. It uses
 * java.io.File, or, for SD-card storage below API 30, a Storage Access Framework tree URI saved as
 * SdCardData JSON. createDefaultStoreField makes the store folder before filling it. The tree-URI
 * path needs that order, because it finds the store folder by name before adding subfolders.
 */
package ru.cytador.tca.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import java.io.File
import ru.cytador.tca.BuildConfig
import ru.cytador.tca.R
import ru.cytador.tca.TcaApp
import ru.cytador.tca.data.SdCardData
import ru.cytador.tca.data.webview.MapSettings
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.VersionApiUtil
import timber.log.Timber

class AppUpdateViewModel(application: Application): AndroidViewModel(application) {

    val mTag = "AppUpdateViewModel"

    // VersionName на текущее время
    val currentVersionName = BuildConfig.VERSION_NAME

    /**
     * Subfolder names that getIntegrityFolder requires and createDefaultInsideDataStoreField
     * creates inside the store folder, so adding a name here changes both.
     */
    private val listDefaultFolders = arrayListOf("d", "hgt", "s", "v")

    /**
     * Overwrites the saved maps folder with the given path; nothing checks that the path exists.
     */
    fun rewritePathStart(path: String) {
        Timber.d(path)
        SharedPreferencesHandler.mapsFolder = path
    }

    /** Проверка наличия определенных значений конфига во внутреннем хранилище **/
    fun checkConfigMap(): Boolean {
        // True only when both the map config and the map-load preference differ from
        // Constants.defaultName; any exception while reading them counts as missing config.
        return try {
            SharedPreferencesHandler.mapPreference != Constants.defaultName &&
            SharedPreferencesHandler.sharedMapLoadPreference != Constants.defaultName

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.d("Конфига нет")
            false
        }
    }

    fun createInsideFolder() {

    }

    /**
     * Resets the SMS timestamp to "0" and stores a freshly built default config; the map-load
     * preference should be set first, because formingDefaultConfig copies it into the JSON.
     */
    fun createDefaultConfig() {
        SharedPreferencesHandler.lastTimeSendSMS = "0"
        SharedPreferencesHandler.mapPreference = formingDefaultConfig()
    }

    /** Проверка наличия каталога Store по предустановленному пути **/
    fun getSaveFolder(path: String): Boolean {
        return File(path).exists()
    }

    /** Проверка целостности каталога Store и наличия папок в нем **/
    fun getIntegrityFolder(path: String): Boolean {
        // For a path "/a/<store>", this returns true only if /a/<store>/d, /hgt, /s and /v all
        // exist; the first missing one returns false.
        if (!File(path).exists()) {
            return false
        }

        listDefaultFolders.forEach { item ->
            if (!File("$path/$item").exists())
                return false
        }

        return true
    }

    /** Создание каталога Store по полному пути **/
    fun createDefaultStoreField(context: Context, loadStorage: String, sdLoad: Boolean) {
        try {
            // File access is used on API 30 and later, or when loading to internal storage;
            // otherwise the SD card is reached only through its saved tree URI, and no store
            // folder is made if that URI is absent or empty.
            if (checkVersionApi30() || !sdLoad) {
                // mkdir creates one level only, so loadStorage must already exist; an existing
                // folder is left as is.
                File("$loadStorage/${Constants.getResourceString(R.string.store_default)}").mkdir()
            } else {
                val uri = getSharedSdLoadUri()

                if (uri != Constants.defaultName && uri != "") {

                    val directory = DocumentFile.fromTreeUri(context, Uri.parse(uri))
                    // A null DocumentFile throws here, and the catch below swallows it along with
                    // any other failure, including failures from the inner creation step.
                    directory!!.createDirectory(Constants.getResourceString(R.string.store_default))
                }
            }


            // Создание внутреннего наполнения каталога Store
            createDefaultInsideDataStoreField(context, loadStorage, sdLoad)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Создание внутреннего наполнения каталога Store **/
    fun createDefaultInsideDataStoreField(context: Context, loadStorage: String, sdLoad: Boolean) {
        // This file path feeds the existence checks on both branches below.
        val storage = loadStorage+"/"+Constants.getResourceString(R.string.store_default)

        if (checkVersionApi30() || !sdLoad) {

            listDefaultFolders.forEach { item ->
                if (!File("$storage/$item").exists()) {
                    File("$storage/$item").mkdir()
                }
            }
        } else {

            val uri = getSharedSdLoadUri()

            if (uri != Constants.defaultName && uri != "") {

                // The tree is resolved again for each subfolder, and the store folder must already
                // exist in it; a null from findFile throws, and this method has no catch of its
                // own.
                listDefaultFolders.forEach { item ->
                    val directory = DocumentFile.fromTreeUri(context, Uri.parse(uri))
                    val newDirectory =
                        directory!!.findFile(Constants.getResourceString(R.string.store_default))!!
                    if (!File("$storage/$item").exists())
                        newDirectory.createDirectory(item)
                }
            }
        }
    }

    private fun checkVersionApi30(): Boolean {
        return VersionApiUtil.moreEqualApiR()
    }


    /**
     * Returns pathStorage from the SdCardData JSON in sharedSdLoad, or an empty string when the
     * preference equals Constants.defaultName or parsing throws.
     */
    fun getSharedSdLoadPath(): String {
        return try {
            if (SharedPreferencesHandler.sharedSdLoad != Constants.defaultName) {
                Gson().fromJson(SharedPreferencesHandler.sharedSdLoad, SdCardData::class.java).pathStorage

            } else {
                ""
            }

        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Same parse as getSharedSdLoadPath, but returns sdUri, the tree URI used for Storage Access
     * Framework writes.
     */
    private fun getSharedSdLoadUri(): String {
        return try {
            if (SharedPreferencesHandler.sharedSdLoad != Constants.defaultName) {
                Gson().fromJson(SharedPreferencesHandler.sharedSdLoad, SdCardData::class.java).sdUri
            } else {
                ""
            }

        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /** Формирование конфигурации на основе имеющихся данных и конфигурации по умолчанию **/
    private fun formingDefaultConfig(): String {
        // Coordinates default to 0.0, 0.0 and go into the config as a two-element list, latitude
        // first.
        val defLat = 0.0
        val defLng = 0.0

        val listDefValues = listOf(
            defLat, defLng
        )

        val defaultUrl = SharedPreferencesHandler.sharedMapLoadPreference
        val link = getApplication<TcaApp>().resources.getString(R.string.web_view_url_origin)

        // Arguments are positional, so their order must follow MapConfigFlavor's constructor;
        // defaultUrl and link fill the last two slots.
        val defConfAppDefaultAndLoad = MapSettings.MapConfigFlavor(
            "horizontal",
            true,
            false,
            true,
            false,
            false,
            false,
            "",
            2.0,
            listDefValues,
            0.0, 0.0,
            false,
            defaultUrl,
            link
            )

        // This JSON string is what createDefaultConfig stores as mapPreference.
        return Gson().toJson(defConfAppDefaultAndLoad)
    }
}
