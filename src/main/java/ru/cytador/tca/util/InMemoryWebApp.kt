package ru.cytador.tca.util

import android.content.res.AssetManager
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import ru.cytador.tca.R

/**
 * The web app and the map icons, held in memory from their zip assets.
 */
object InMemoryWebApp {
    private var webAppZip = ByteArray(0)
    private var iconsZip = ByteArray(0)
    private var webAppFiles = mapOf<String, ZipAssetFile>()
    private var iconFiles = mapOf<String, ZipAssetFile>()

    // распаковка веб приложения в память
    fun loadZipAssets(assetManager: AssetManager) {
        webAppZip = assetManager.open(Constants.getResourceString(R.string.STORE_WEP_MAP)).use { it.readBytes() }
        iconsZip = assetManager.open(Constants.getResourceString(R.string.NAME_ICONS_ZIP)).use { it.readBytes() }
    }

    // выгрузка в файлы: each zip entry becomes a file that requests are answered from
    fun createFileZip() {
        webAppFiles = unzip(webAppZip)
        iconFiles = unzip(iconsZip)
    }

    fun getFileAsset(name: String): InputStream? = webAppFiles[name]?.data

    fun getIconsFromZip(path: String): InputStream? = iconFiles[path]?.data

    private fun unzip(zip: ByteArray): Map<String, ZipAssetFile> {
        val files = HashMap<String, ZipAssetFile>()
        ZipInputStream(ByteArrayInputStream(zip)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    files[entry.name] = ZipAssetFile(entry.name, ByteArrayInputStream(zis.readBytes()))
                }
                entry = zis.nextEntry
            }
        }
        return files
    }
}
