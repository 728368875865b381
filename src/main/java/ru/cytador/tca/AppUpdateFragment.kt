/*
 * Shows the app's current version, lets the user view, share or delete log text files in internal
 * storage, and on each view creation decides where the map store folder lives: device storage or
 * an SD card. startWebMap either re-checks a saved load folder through repeatLoadFolder or, when
 * viewModel.checkConfigMap() is false, creates a default config and picks a folder. Unclear cases
 * open a ChoiceDialog with a numeric code, and its callbacks route back into device or SD setup.
 * On one SD branch a document tree picker is used; its result arrives in onActivityResult, which
 * takes a persistable grant and saves the SD root as JSON in shared preferences.
 */
package ru.cytador.tca

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import java.io.File
import ru.cytador.tca.data.ChoiceDialogData
import ru.cytador.tca.data.SdCardData
import ru.cytador.tca.databinding.FragmentAppUpdateBinding
import ru.cytador.tca.dialogs.ChoiceDialog
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.getPathFromUri
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.VersionApiUtil
import ru.cytador.tca.viewmodel.AppUpdateViewModel
import timber.log.Timber

/**
 * ChoiceDialog instances built with `this` report button presses back through
 * onDialogPositiveClick and onDialogNegativeClick, together with the code passed when the dialog
 * was created.
 */
class AppUpdateFragment : Fragment(), ChoiceDialog.NoticeDialogListener {

    /**
     * Assigned in onCreateView; because it is lateinit, reading binding before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _binding: FragmentAppUpdateBinding
    private val binding get() = _binding
    private val REQUEST_EXTERNAL_STORAGE = 1
    private val PERMISSIONS_STORAGE = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    )
    private val mTag = "AppUpdateFragment"


    companion object {
        fun newInstance(): AppUpdateFragment {
            return AppUpdateFragment()
        }
    }

    /**
     * Created lazily and scoped to this fragment by viewModels().
     */
    private val viewModel: AppUpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks the host activity to portrait; activity can be null here, and then the ?. call
        // skips the assignment.
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment container attaches the returned root itself.
        _binding = FragmentAppUpdateBinding.inflate(inflater, container, false)

        binding.nextButton.setOnClickListener {
            findNavController().navigate(R.id.action_appUpdateFragment_to_permissionLaunchFragment)
        }

        binding.logsButton.setOnClickListener {
            selectLogAndHandleIt()
        }

        // Folder selection runs on every view creation, before the version label is filled; any
        // dialog it opens is attached to the activity's fragment manager.
        startWebMap()
       binding.currentVersion.text = viewModel.currentVersionName

        return binding.root
    }

    // проверка разрешения на установку обновлений
    private fun checkInstallPermission(): Boolean {
        // When installs from this package are not allowed, opens the system screen for this app's
        // unknown-sources setting and returns false at once; the caller has to check again after
        // the user comes back.
        val packageManager = requireActivity().packageManager
        val canRequestInstalls: Boolean = packageManager.canRequestPackageInstalls()
        if (!canRequestInstalls) {

            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:${requireActivity().packageName}")
            startActivity(intent)
        }

        return canRequestInstalls
    }

    override fun onActivityResult(request: Int, result: Int, ret: Intent?) {
        super.onActivityResult(request, result, ret)
        // Handles only the tree-picker result started by openTree with the same resource request
        // code, and only on RESULT_OK; a cancelled pick does nothing.
        if (request == Constants.getResourceInt(R.integer.result_code_for_sd_permission) && result == RESULT_OK) {
            val treeUri = ret?.data
            try {
                if (treeUri != null || treeUri.toString() != "") {
                    val path = getPathFromUri(requireContext(), treeUri!!)
                    // The picked tree must resolve to the SD root plus a trailing slash. For
                    // example, if getStorageDirectorySD returns "/storage/ABCD-1234", only
                    // "/storage/ABCD-1234/" is accepted; any other folder reopens the picker.
                    if (path != FileUtils.getStorageDirectorySD(requireContext()) + "/") {
                        openTree()
                    } else {
                        getPermissionWorkOnSD(path, treeUri)
                    }
                }
            } catch (e: Exception) {
                // Failures in path resolution or the permission grant are only printed, and then
                // no SD folder is set up.
                e.printStackTrace()
            }
        }
    }

    private fun getLogFileNames(): Array<String> {
        // Matches only names in filesDir that start with "log_" and end with ".txt": "log_1.txt"
        // is listed, "log_1.log" is not.
        return requireContext().filesDir.list { _, name -> name.startsWith("log_")&&name.endsWith(".txt") }
    }

    private fun selectLogAndHandleIt() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setIcon(R.drawable.logo)
        builder.setTitle("Выберите файл лога для действия")

        // The adapter is filled once, when the dialog is built, so deletions made from it are not
        // shown until the dialog is opened again.
        val adapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.select_dialog_singlechoice
        )

        // Loop through the array and add strings to the adapter
        val data = getLogFileNames()
        for (item in data) {
            adapter.add(item)
        }

        builder.setNegativeButton(
            requireContext().getString(R.string.downloader_cancel_download),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()

            })

        // Rescans filesDir at click time and deletes every matching log; the result of each delete
        // is ignored.
        builder.setNeutralButton("Удалить все логи", DialogInterface.OnClickListener { _, _ ->
            val filesDir = requireContext().filesDir
            for (item in getLogFileNames()) {
                File(filesDir,item).delete()
            }
        })

        // Tapping a log name closes this list and opens a second dialog with the file name as its
        // message, offering OK, delete or share.
        builder.setAdapter(adapter, DialogInterface.OnClickListener { _, which ->
            // Get the selected item as a strings
            val selectedItem = adapter.getItem(which)
            val builderInner = AlertDialog.Builder(requireContext())
            builderInner.setMessage(selectedItem)
            builderInner.setTitle("Your Selected Item is")
            builderInner.setNeutralButton(
                "Ok"
            ){ dialog, _ ->
                dialog.dismiss()

            }

            builderInner.setNegativeButton("Удлить") { _, whichInner ->
                Timber.d("Удлить whichInner $whichInner")
                // The file is resolved by name relative to filesDir.
                File(requireContext().filesDir,selectedItem).delete()
            }

            builderInner.setPositiveButton("Передать"){ _, whichInner ->
                Timber.d("Передать whichInner $whichInner")
                val file :File = File(requireContext().filesDir, selectedItem)
                if (selectedItem != null) {
                    // Hands the absolute path of the log to FileUtils.sentFileIntent.
                    FileUtils.sentFileIntent(requireContext(), file.toString())
                }
            }
            builderInner.show()
        })
        builder.show()
    }


/**
 * Загрузка или повторная загрузка папок карт
 */
private fun startWebMap() {
    // When checkConfigMap is true, the saved load folder is re-checked; otherwise a default config
    // is created and a first-run folder is chosen.
    if (viewModel.checkConfigMap()) {

        repeatLoadFolder()
    } else{
        viewModel.createDefaultConfig()
    val loadFolder = choiceLoadFolderKpo()
    // A null result means an SD card already holds the default store folder, so the user has to
    // choose device or SD through dialog code 0.
    if (loadFolder != null) {
        createDefaultStore(loadFolder, false)
        // Start path = chosen storage root + "/" + default store folder name.
        viewModel.rewritePathStart(loadFolder + "/" + Constants.getResourceString(R.string.store_default))

            startLoadFiles()

    } else {
        // Code 0: a positive click sets up the device store, a negative click goes to
        // handleCardStorage.
        ChoiceDialog(ChoiceDialogData("Выберите откуда грузиться, по умолчанию телефон",
            "Устройство",
            "SD"
        ), this,0).show(
            requireActivity().supportFragmentManager,
            Constants.getResourceString(R.string.choice_dialog)
        )
    }
}
}

    override fun onResume() {
        super.onResume()
        Timber.d("Resume")
    }


    fun startLoadFiles() {

    }


    private fun repeatLoadFolder() {
        Timber.d("Kpo папка для загрузки " + SharedPreferencesHandler.getSharedMapLoadPreference())
        // Device mode: if the saved folder fails getSaveFolder, a single storage directory gets a
        // default store on the device root, and more than one asks via dialog code 1. An intact
        // folder proceeds; a folder failing getIntegrityFolder gets its inner data structure
        // recreated first.
        if (getModeLoad()) {
            if (!viewModel.getSaveFolder(SharedPreferencesHandler.getSharedMapLoadPreference())) {
                val storageCount = FileUtils.getSizeStorageDirectories(requireContext())
                if (storageCount == 1) {
                    viewModel.createDefaultStoreField(requireContext(),FileUtils.rootPath, false)
                } else { choiceLoadRepeat()}
            } else if (viewModel.getIntegrityFolder(SharedPreferencesHandler.getSharedMapLoadPreference())) {
                startLoadFiles()
            } else {
                viewModel.createDefaultInsideDataStoreField(requireContext(),FileUtils.rootPath, false)
                startLoadFiles()
            }
        } else if (FileUtils.getStorageDirectories(requireContext())!!.size > 1) {
            val sdRoot = FileUtils.getStorageDirectorySD(requireContext())
            // A different SD root from the one saved means the card was swapped, which leads to
            // dialog code 3.
            if (sdRoot == viewModel.getSharedSdLoadPath()) {
                if (viewModel.getSaveFolder(SharedPreferencesHandler.getSharedMapLoadPreference())) {
                    if (viewModel.getIntegrityFolder(SharedPreferencesHandler.getSharedMapLoadPreference())) {
                        startLoadFiles()
                    } else {
                        viewModel.createDefaultInsideDataStoreField(requireContext(),sdRoot, false)

                        startLoadFiles()

                    }
                } else {
                    choiceLoadRepeat()

                }
            } else {

                ChoiceDialog(ChoiceDialogData("Вы сменили SD, хотите использовать(создать) на SD карте?", "На устройстве",
                        "С SD"), this,3).show(
                        requireActivity().supportFragmentManager,
                        Constants.getResourceString(R.string.choice_dialog)
                    )
            }
        } else{
            // Code 4: the negative callback reruns repeatLoadFolder, so a card inserted meanwhile
            // is found, and the positive callback loads from the device.
            ChoiceDialog(ChoiceDialogData("Нет SD карты, вставьте карты и нажмите OK, чтобы грузить с SD. Отмена для грузить с устройства", "Отмена", "OK"), this,4).show(
                requireActivity().supportFragmentManager,
                Constants.getResourceString(R.string.choice_dialog)
            )

        }

    }


    private fun choiceLoadRepeat() {
        ChoiceDialog(ChoiceDialogData("Папка отсутствует на устройстве, хотите использовать(создать) на SD карте?", "На устройстве",
            "С SD"
        ), this, 1).show(
            requireActivity().supportFragmentManager,
            Constants.getResourceString(R.string.choice_dialog))

    }

    private fun getModeLoad(): Boolean {
        // True only when the saved load path equals FileUtils.rootPath + "/" +
        // Constants.defaultFolder exactly; any other saved path, including one on the SD card,
        // counts as SD mode.
        return SharedPreferencesHandler.getSharedMapLoadPreference() == FileUtils.rootPath + "/" + Constants.defaultFolder
    }

    private fun choiceLoadFolderKpo(): String? {
        // при первом запуске
        return if (FileUtils.getStorageDirectories(requireContext())!!.size == 1) {
            Timber.d("грузимся с устройства")
            FileUtils.getStorageDirectoryEmulated(requireContext())
        } else {
            val root = FileUtils.getStorageDirectorySD(requireContext()) + "/" + Constants.getResourceString(
                R.string.store_default)
            if (File(root).exists()) {
                Timber.d("грузимся с выбора")
                null
            } else {
                Timber.d("грузимся с устройства")
                FileUtils.getStorageDirectoryEmulated(requireContext())
            }
        }
    }
    private fun createDefaultStore(loadStorage: String, sdLoad: Boolean) {
        // Creates a fresh store when the default folder is absent under loadStorage, otherwise
        // only rebuilds its inner data; sdLoad is passed through unchanged.
        if (!File(loadStorage + "/" + Constants.getResourceString(R.string.store_default)).exists()) {
        viewModel.createDefaultStoreField(requireContext(), loadStorage, sdLoad)
        } else {
            viewModel.createDefaultInsideDataStoreField(requireContext(), loadStorage, sdLoad)
        }
    }

    private fun handleCardStorage() {
        // When lessApiR is true, a tree grant is needed unless this SD root is already the saved
        // one. On the other branch the root is saved directly, with no grant.
        if (VersionApiUtil.lessApiR()) {
            val loadStorage = FileUtils.getStorageDirectorySD(requireContext())
            if (loadStorage != viewModel.getSharedSdLoadPath()) {
                openTree()
            } else {
                createFolderForSD(true)
            }


        } else {
            val loadStorage = FileUtils.getStorageDirectorySD(requireContext())
            viewModel.rewritePathStart(loadStorage + "/" + Constants.getResourceString(R.string.store_default))
            val gson = Gson()

            // The tree URI is saved as an empty string because no document tree grant is taken on
            // this branch.
            val jsonString = gson.toJson(SdCardData(loadStorage, ""))

            SharedPreferencesHandler.setSdLoadRoot(jsonString)
            createFolderForSD(false)
        }
    }

    private fun openTree() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, Constants.getResourceInt(R.integer.result_code_for_sd_permission))
    }

    private fun getPermissionWorkOnSD(path: String, treeUri: Uri) {
        // A persistable grant keeps read and write access to the tree across app restarts.
        requireContext().contentResolver.takePersistableUriPermission(
            treeUri,
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )

        val gson = Gson()


        // dropLast(1) strips the trailing slash, so "/storage/ABCD-1234/" is saved as
        // "/storage/ABCD-1234", matching the form compared against getStorageDirectorySD in
        // repeatLoadFolder.
        val jsonString = gson.toJson(SdCardData(path.dropLast(1), treeUri.toString()))

        SharedPreferencesHandler.setSdLoadRoot(jsonString)


        // path still ends in "/", so no separator is added: "/storage/ABCD-1234/" + store folder
        // name.
        viewModel.rewritePathStart(path + Constants.getResourceString(R.string.store_default))

        createFolderForSD(true)
    }

    private fun createFolderForSD(sdLoad: Boolean){
        createDefaultStore(FileUtils.getStorageDirectorySD(requireContext()), sdLoad)
        // Sets the same start path as the callers, so it is correct whichever route led here.
        viewModel.rewritePathStart(
            FileUtils.getStorageDirectorySD(requireContext()) + "/" +
                    Constants.getResourceString(R.string.store_default)
        )
        try {
            // Skips the load when navigation is already on mainFragment; a null currentDestination
            // throws and is caught below.
            if (findNavController().currentDestination!!.id != R.id.mainFragment) {

                startLoadFiles()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // -------------------работа с диалогами--------------------

    override fun onDialogPositiveClick(code: Int) {
        // Every positive click, whatever its code, sets up the store under FileUtils.rootPath with
        // sdLoad false.
        Timber.d("загрузка с устройства")
        createDefaultStore( FileUtils.rootPath, false)
        viewModel.rewritePathStart(
            FileUtils.rootPath + "/" + Constants.getResourceString(
                R.string.store_default
            )
        )
        startLoadFiles()

    }

    override fun onDialogNegativeClick(code: Int) {
        // Code 4 (no SD card found) re-checks for a card; codes 0, 1 and 3 go to SD setup.
        if (code == 4) {
            repeatLoadFolder()
        } else {
            Timber.d("загрузка с sd")
            handleCardStorage()
        }
    }

}
