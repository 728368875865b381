/*
 * Hosts a WebView map page and connects it to native Android features such as file pickers, SMS,
 * contacts, GPS history, downloads and background services. Once the view model's canLoadWebView
 * emits true, initFunc wires the buttons, reads the stored map config to set the origin,
 * configures the WebView and creates managerSSE and managerFileSystem. It then starts the
 * location, battery and compass services and subscribes to download updates. Picker results and
 * download progress become ImportFile or DownloadStatus objects pushed to the page through
 * managerSSE. The lateinit managers exist only after that setup, so methods using them must not
 * run before the web view is loaded.
 */
package ru.cytador.tca

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.work.WorkManager

import com.google.gson.Gson
import com.ketch.DownloadModel
import com.ketch.Status

import java.io.OutputStream
import java.net.URL
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.cytador.tca.data.device.Contact
import ru.cytador.tca.data.webview.MapSettings
import ru.cytador.tca.data.webview.WebViewError
import ru.cytador.tca.databinding.FragmentMainBinding
import ru.cytador.tca.openapi.DataSMS
import ru.cytador.tca.openapi.DownloadState
import ru.cytador.tca.openapi.DownloadStatus
import ru.cytador.tca.openapi.DownloadStatusEntry
import ru.cytador.tca.openapi.ImportFile
import ru.cytador.tca.openapi.IntervalDate
import ru.cytador.tca.openapi.OpenFile
import ru.cytador.tca.servicework.services.BatteryService
import ru.cytador.tca.servicework.services.CompassService
import ru.cytador.tca.servicework.services.LocationService
import ru.cytador.tca.sms.SmsReceiver
import ru.cytador.tca.sms.SmsUtils
import ru.cytador.tca.util.checkAllPermissions
import ru.cytador.tca.util.getPath
import ru.cytador.tca.util.getPathFromUri
import ru.cytador.tca.util.isLocationEnabled
import ru.cytador.tca.util.permissionListAllVersion
import ru.cytador.tca.util.permissionListVersion
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.FileUtils
import ru.cytador.tca.util.LogEvent
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.SystemLog
import ru.cytador.tca.util.filesoperation.ManagerFileSystem
import ru.cytador.tca.viewmodel.MainFragmentViewModel
import ru.cytador.tca.web.ManagerNotification
import ru.cytador.tca.web.ManagerSSE
import ru.cytador.tca.web.WebDownloadListener
import ru.cytador.tca.web.WebFunctionToJS
import ru.cytador.tca.web.WebMapController
import ru.cytador.tca.web.WebViewStateListener

import timber.log.Timber

/**
 * Open so subclasses can override initFunc and killApplication.
 */
@SuppressLint("NewApi")
open class MainFragmentBase : Fragment() {
    /**
     * Assigned only in onCreateView; binding dereferences it with !!, so it must not be read
     * before the view is inflated.
     */
    private var _binding: FragmentMainBinding? = null

    protected val viewModel: MainFragmentViewModel by viewModels()


    protected val binding
        get() = _binding!!

    /**
     * Copied from the map config's windowLight in startConfig.
     */
    var screenFlag = false
    private val mTag = "MainFragment"

    internal var currentOrigin: String = "https://default.host:8080" // Значение по умолчанию
        private set
    /**
     * Created at the end of initFunc; onDestroy treats its initialization as the sign that
     * initFunc ran.
     */
    private lateinit var managerNotification: ManagerNotification
    /**
     * Created in startWebView after managerSSE, because its constructor takes managerSSE.
     */
    private lateinit var managerFileSystem: ManagerFileSystem
    /**
     * Created in startWebView; stays uninitialized when the map config is missing, because
     * startWebMap then skips startWebView.
     */
    internal lateinit var managerSSE: ManagerSSE
        private set
    private lateinit var webMapController: WebMapController
    /**
     * Application singleton handed to ManagerSSE.
     */
    internal val app = TcaApp.getInstance()

    /**
     * Handles two result families: single picks from the image gallery, video gallery or app
     * chooser, and the SD card tree grant started by openTree.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled pick sends nothing to the page.
        if (((requestCode == Constants.getResourceInt(R.integer.result_code_for_image_gallery)) ||
                    requestCode == Constants.getResourceInt(R.integer.result_code_for_video_gallery) ||
                    requestCode == Constants.getResourceInt(R.integer.result_code_for_app)) &&
            (resultCode == Activity.RESULT_OK)
        ) {
            try {
                val selectedImage: Uri? = data?.data
                // A successful result without a data URI is reported to the page as an ERROR
                // import with path "Not found".
                if (selectedImage == null) {
                    managerSSE.sendResultImportOperation(
                        ImportFile(
                            "Not found",
                            "",
                            "",
                            "null",
                            "ERROR"
                        )
                    )
                } else {
                    Timber.d(selectedImage.path.toString())
                    val documentFile = DocumentFile.fromSingleUri(requireContext(), selectedImage)

                    // toString on a null type gives the text "null", so a missing DocumentFile or
                    // MIME type reaches the page as "null" rather than failing.
                    val type: String = documentFile?.type.toString()
                    val path: String = getPath(requireContext(), selectedImage).toString()
                    // fileName is only logged; the resolved path fills both of the first two
                    // ImportFile fields. For example, "/storage/emulated/0/DCIM/a.jpg" logs
                    // "a.jpg".
                    val fileName = path.substringAfterLast("/")
                    Timber.d(type)
                    Timber.d(path)
                    Timber.d(fileName)
                    managerSSE.sendResultImportOperation(
                        ImportFile(
                            path,
                            path,
                            type,
                            selectedImage.toString(),
                            "SUCCESS"
                        )
                    )
                }
            } catch (e: Exception) {
                // Any failure while resolving the file is reported as an ERROR import with path
                // "Error".
                managerSSE.sendResultImportOperation(
                    ImportFile(
                        "Error",
                        "",
                        "",
                        "null",
                        "ERROR"
                    )
                )
                e.printStackTrace()
            }
        }
        if (requestCode == Constants.getResourceInt(R.integer.result_code_for_sd_permission_2) &&
            resultCode == Activity.RESULT_OK
        ) {
            val uri = data?.data
            try {
                if (uri != null || uri.toString() != "") {
                    val treeUri = data!!.data
                    val path = getPathFromUri(requireContext(), treeUri!!)
                    // The tree is accepted only if its resolved path equals the SD storage
                    // directory plus "/". Any other folder reopens the tree picker, so the user is
                    // asked again.
                    if (path == (FileUtils.getStorageDirectorySD(requireContext()) + "/")) {
                        listener.setPermissionSD(treeUri, path)
                    } else {
                        openTree()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
    /**
     * Must be set through setPermissionSDListener before an SD tree result arrives; reading it
     * earlier throws.
     */
    private lateinit var listener: PermissionSDListener
    fun setPermissionSDListener(permissionSDListener: PermissionSDListener) {
        this.listener = permissionSDListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        return binding.root

    }


    @SuppressLint("MissingPermission", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model receives the activity before any of its other calls in this fragment.
        viewModel.setActivity(requireActivity())

        // Passes the archive name and target folder to the view model's unzipAndLoad.
        viewModel.unzipAndLoad("_fonts.zip", "_fonts")


        // Registered with the activity as lifecycle owner, so the callback follows the activity's
        // lifetime rather than this view's.
        requireActivity().onBackPressedDispatcher.addCallback(
            requireActivity(),
            onBackPressedCallback
        )
        // Heavy WebView setup waits until the view model signals that loading may start.
        observeCanLoadWebView()
    }

    private fun observeCanLoadWebView() {
        val canLoadWebView = viewModel.canLoadWebView
        // Each delivered true value runs initFunc and lifecycleFunc, so a repeated true repeats
        // the whole setup. A false value does nothing.
        canLoadWebView.observe(viewLifecycleOwner) { canLoad ->
            if (canLoad) {
                initFunc()
                lifecycleFunc()
            }
        }
    }


    private fun observeDownloads() {
        // The Ketch instance is shared through the application object.
        val ketch = (requireActivity().application as TcaApp).ketch
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is STARTED. It is cancelled on stop and restarts
            // on the next start, receiving the current list again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ketch.observeDownloads().collect { models ->
                    handleDownloadUpdates(models)
                }
            }
        }
    }

    /**
     * Every emission is converted in full and sent as one DownloadStatus holding all entries, so
     * the page receives complete snapshots, not deltas.
     */
    internal fun handleDownloadUpdates(models: List<DownloadModel>) {
        val list = mutableListOf<DownloadStatusEntry>()
        for (model in models) {
            list.add(downloadStatusEntry(model))
        }
        managerSSE.sendDownloadStatus(DownloadStatus("qwe", "asd", list))
    }

    internal fun downloadStatusEntry(model: DownloadModel): DownloadStatusEntry {
        // QUEUED, SUCCESS, CANCELLED and FAILED map to their own states; STARTED, PROGRESS, PAUSED
        // and DEFAULT all become INPROGRESS, so a paused download reaches the page as in progress.
        val state = when (model.status) {
            Status.QUEUED -> DownloadState.QUEUED
            Status.STARTED -> DownloadState.INPROGRESS
            Status.PROGRESS -> DownloadState.INPROGRESS
            Status.SUCCESS -> DownloadState.COMPLETED
            Status.CANCELLED -> DownloadState.CANCELED
            Status.FAILED -> DownloadState.FAILED
            Status.PAUSED -> DownloadState.INPROGRESS
            Status.DEFAULT -> DownloadState.INPROGRESS
        }
        // metaData becomes the entry's first field, total is narrowed to Int and the last field is
        // left null.
        return DownloadStatusEntry(model.metaData, state, model.progress, model.total.toInt(), null)
    }


    /**
     * The order matters. startWebMap creates managerSSE before the WebView is posted to the view
     * model, and observeDownloads comes last because handleDownloadUpdates sends through
     * managerSSE.
     */
    open fun initFunc() {
        // Remote WebView debugging is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        buttonWork() // действия кнопок
        viewModel.init()
        startWebMap()

        val listener = WebViewStateListener()
        binding.webMap.addOnAttachStateChangeListener(listener)
        viewModel.webMap.postValue(binding.webMap)
        viewModel.webFunctionToJS.postValue(WebFunctionToJS(binding.webMap, requireActivity()))
        // Gives SmsReceiver a static reference to this fragment; onDestroy clears it.
        SmsReceiver.setMainFragment(this)
        // Sends the same start action to the location, battery and compass services.
        sendCommandToService(Constants.getResourceString(R.string.ACTION_START_SERVICE))
        checkStateServices()
        checkNetwork()
        SmsUtils.requirePermissionToSendSMS(requireContext())
        managerNotification = ManagerNotification(requireContext())
        observeDownloads()
    }

    /**
     * Each time the view reaches STARTED, the lifecycleFunc overload that takes the coroutine
     * scope runs; its work is cancelled on stop and relaunched on the next start.
     */
    private fun lifecycleFunc() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                lifecycleFunc(this)
            }
        }

    }


    /**
     * On every start, if any permission in permissionListAllVersion is missing, it requests
     * permissionListVersion with request code 0 and opens the permissions dialog.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onStart() {
        super.onStart()
        if (!checkAllPermissions(
                requireContext(),
                permissionListAllVersion
            )
        ) {
            // Requires the fragment's context to be an Activity.
            ActivityCompat.requestPermissions(
                context as Activity,
                permissionListVersion,
                0
            )
            try {
                val currentDestination = findNavController().currentDestination
                // This guard keeps repeated onStart calls from stacking a second permissions
                // dialog; navigation errors are caught and printed.
                if (currentDestination!!.id != R.id.permissionsDialog) {
                    findNavController().navigate(R.id.action_mainFragment_to_permssionsDialog)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        Timber.d("Save State")
        super.onSaveInstanceState(outState)
        // The WebView's back/forward history goes into the same bundle and is read back in
        // onActivityCreated.
        binding.webMap.saveState(outState)
    }

    /**
     * Restores both the bound WebView and the view model's WebView. If the view model has no
     * WebView yet, the !! throws, and the exception is caught and logged.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Timber.d("Restore State")
        try {
            super.onActivityCreated(savedInstanceState)
            if (savedInstanceState != null) {
                binding.webMap.restoreState(savedInstanceState)
                viewModel.webMap.value!!.restoreState(savedInstanceState)
            }
        } catch (e: Exception) {
            Timber.d(e.toString())
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        Timber.d("onDestroyView")
        super.onDestroyView()
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        // managerFileSystem exists only if startWebView ran, hence the check.
        if (::managerFileSystem.isInitialized) managerFileSystem.destroy()
        SmsReceiver.setMainFragment(null)
        // Cancels the WorkManager job registered under the unique move-work name, so it does not
        // outlive the fragment.
        WorkManager.getInstance(requireContext())
            .cancelUniqueWork(Constants.getResourceString(R.string.unique_work_name_move))
        // the view model's receiver is registered by initFunc, which may not have run
        if (::managerNotification.isInitialized) viewModel.destroyMainFragment()

        super.onDestroy()
    }

    /**
     * Runs observeLocationServiceState while the view is STARTED, relaunching it after each stop
     * and start.
     */
    private fun checkStateServices() {
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeLocationServiceState()
            }
        }
    }


    private fun buttonWork() {
        binding.apply {
            // Opens the system location settings; permissionSettingsCheck shows this button only
            // while location is off.
            gps.setOnClickListener {

                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            sendDeveloper.setOnClickListener {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // Shares the last failed request and error as JSON text. It relies on
                    // receiverWebViewError having posted a request first, since request.value is
                    // dereferenced with !!.
                    putExtra(Intent.EXTRA_TEXT, Gson().toJson(viewModel.request.value!!) + "\n\n Error: " + Gson().toJson(
                        viewModel.error.value))
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, null)
                startActivity(shareIntent)
            }

            exitButton.setOnClickListener {
                killApplication()
            }
        }
    }

    fun importFile() {
        // Any MIME type is allowed; the result arrives in openDocumentLauncher.
        openDocumentLauncher.launch(arrayOf("*/*"))
    }
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private val openDocumentLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            try {
                if (uri != null) {
                    val documentFile = DocumentFile.fromSingleUri(requireContext(), uri)
                    val type: String = documentFile?.type.toString()
                    val path: String = getPath(requireContext(), uri).toString()
                    val fileName = path.substringAfterLast("/")
                    Timber.d(uri.toString())
                    Timber.d(path)
                    Timber.d(fileName)
                    managerSSE.sendResultImportOperation(ImportFile(
                        path,
                        path,
                        type,
                        uri.toString(),
                        "SUCCESS"
                    ))
                } else {
                    // With a null uri, uri.toString() yields "null", the same marker
                    // onActivityResult uses.
                    managerSSE.sendResultImportOperation(ImportFile(
                        "Not found",
                        "",
                        "",
                        uri.toString(),
                        "ERROR"
                    ))
                }
            } catch (e: Exception) {
                // Any resolution failure is reported as an ERROR import with path "Error" and the
                // URI text.
                managerSSE.sendResultImportOperation(ImportFile(
                    "Error",
                    "",
                    "",
                    uri.toString(),
                    "ERROR"
                ))
            }
        }
    fun openFileIntent(openFile: OpenFile) {
        try {
            // The try wraps only launch itself; failures inside openFileBlock happen in the
            // coroutine, not here. The fragment's scope is used, not the view's.
            lifecycleScope.launch {
                openFileBlock(openFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The result comes back in onActivityResult under the image gallery request code.
     */
    fun openGallery() {
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            Constants.getResourceInt(R.integer.result_code_for_image_gallery)
        )
    }

    fun openVideoGallery() {
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ),
            Constants.getResourceInt(R.integer.result_code_for_video_gallery)
        )
    }

    /**
     * Opens any app that can supply content of any type; the result is handled in onActivityResult
     * under result_code_for_app, which reads only the single data URI.
     */
    fun importChooseApp() {

        val intent: Intent = Intent()
            .setType("*/*")
            .setAction(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(
            intent,
            Constants.getResourceInt(R.integer.result_code_for_app)
        )
    }


    /**
     * Without a readable map config, an error is logged and no WebView setup happens, so
     * managerSSE and managerFileSystem stay uninitialized.
     */
    private fun startWebMap() {
        if (checkConfigMap()) {
            startConfig()
            startWebView()
        } else {
            SystemLog.sendError(
                LogEvent.LogError(
                    Exception("Отсутствует конфиг"),
                    Date()
                )
            )
        }
    }

    fun updateGlobalFlag() {
        Timber.d("update global")
        val mapConfig: MapSettings.MapConfigFlavor =
            Gson().fromJson(SharedPreferencesHandler.mapPreference, MapSettings.MapConfigFlavor::class.java)
    }

    private fun startConfig() {
        val configMap: MapSettings.MapConfigFlavor = Gson().fromJson(SharedPreferencesHandler.mapPreference, MapSettings.MapConfigFlavor::class.java)
        currentOrigin = configMap.serverHost
        try {
            val url = URL(currentOrigin)
            val sb = StringBuilder()
            sb.append(url.protocol + "://" + url.host)
            // The port is written only when it is explicit and differs from the scheme's default,
            // so origins compare equal with or without ":443" on https.
            if (url.port != -1 && url.port != url.defaultPort) {
                sb.append(":" + url.port)
            }
            sb.append("/")
            currentOrigin = sb.toString()
        } catch (_: Exception) {
            currentOrigin = resources.getString(R.string.web_view_url_origin)
        }
        screenFlag = configMap.windowLight
    }

    /**
     * Clients, settings and the download listener are set before the URL loads, so the first page
     * already runs with them. managerFileSystem follows managerSSE because it takes it as an
     * argument.
     */
    private fun startWebView() {
        webMapController = WebMapController(this)
        binding.webMap.setWebViewClient(webMapController)
        // settings
        binding.webMap.settings.javaScriptEnabled = true // JavaScript
        binding.webMap.settings.loadsImagesAutomatically = true //поддержка ImageView (Авто загрузка изображений)
        binding.webMap.settings.allowFileAccess = true // Разрешить доступ к файлам
        binding.webMap.settings.javaScriptCanOpenWindowsAutomatically = true // открытие окон WebView при помощи javascript
        binding.webMap.settings.pluginState = WebSettings.PluginState.ON
        binding.webMap.settings.mediaPlaybackRequiresUserGesture = false
        // Compatibility mode lets an https page load some http subresources.
        binding.webMap.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        binding.webMap.settings.domStorageEnabled = true
        binding.webMap.setDownloadListener(
            WebDownloadListener(requireContext(), binding.webMap))

        settingsLinkWebView() // загрузка по ссылке
        // The event manager is bound to the view's lifecycle and to this WebView.
        managerSSE = ManagerSSE(viewLifecycleOwner,app, binding.webMap)

        managerFileSystem = ManagerFileSystem(requireContext(), lifecycleScope, managerSSE)
        onLoadUrlWebView(currentOrigin)
    }

    private fun settingsLinkWebView() {
        try {
            // A lambda is passed instead of the string, so the chrome client always reads the
            // latest origin, including one changed later by saveNewOrigin.
            binding.webMap.setWebChromeClient(SettingsLinkWebChromeClient { currentOrigin }) //загрузка по ссылке
        } catch (e: Exception) {
            Timber.d("EROR Линк $e")
        }
    }


    /**
     * Protected so subclasses can load other pages into the same WebView.
     */
    protected fun onLoadUrlWebView(url: String) {
        binding.webMap.loadUrl(url)
    }


    /**
     * Requires the host activity to be MainActivity; any other host fails the cast.
     */
    internal fun setScreenMode(flag: Boolean) {
        (activity as MainActivity).setScreenMode(flag)
    }

    /**
     * Only probes the getter: any exception from reading mapPreference counts as "no config", and
     * the value itself is not checked.
     */
    private fun checkConfigMap(): Boolean {
        return try {
            SharedPreferencesHandler.mapPreference
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.d("Конфига нет")
            false
        }
    }


    fun loadAllGPS(outputStream: OutputStream) {

        // Writing to the stream is left to the view model.
        viewModel.loadAllGPS(outputStream)


    }

    fun deleteGPS() {
        viewModel.deleteGPS()
    }

    /**
     * Shows the location settings button while location is disabled and hides it otherwise;
     * errors, such as a detached fragment, are only logged.
     */
    internal fun permissionSettingsCheck() {
        try {
            if (isLocationEnabled(requireContext())) {
                binding.gps.visibility = View.GONE
            } else {
                binding.gps.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Timber.d(e.toString())
            e.printStackTrace()
        }
    }
    fun contactList() :ArrayList<Contact> {

        // Dereferences the view model's contact list with !!, so callers need it to be loaded
        // already.
        return viewModel.contactList.value!!
    }
    fun sendContactBook() {
            viewModel.sendContactBook()
    }
    fun getContactBook() :String {
        return viewModel.getContactBook()
    }
    fun sendSms(dataSMS: DataSMS) {

        viewModel.sendSms(dataSMS)
    }

    fun receiveSms(number:String, text:String) {
        // Stores the current time in epoch milliseconds, as text, before passing the message to
        // the view model.
        SharedPreferencesHandler.lastTimeSendSMS = "${Date().time}"
        viewModel.receiveSMS(number,text)
    }

    fun getAllSMS() :String {
        return viewModel.getAllSMS()
    }
    fun getNewSMS() :String {
        return viewModel.getNewSMS()
    }

    /**
     * The same action goes to all three services, so starting and stopping always affects them
     * together.
     */
    private fun sendCommandToService(action: String) {
        requireActivity().startService(
            Intent(requireContext(), LocationService::class.java)
                .setAction(action)
                .also { Timber.d(it.toString()) }
        )
        requireActivity().startService(
            Intent(requireContext(), BatteryService::class.java)
                .setAction(action)
        )

        requireActivity().startService(
            Intent(requireContext(), CompassService::class.java)
                .setAction(action)
        )
    }


    @Suppress("DEPRECATION")
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    @Suppress("DEPRECATION")
    open fun killApplication() {
        viewModel.destroyMainFragment()
        sendCommandToService(Constants.getResourceString(R.string.ACTION_STOP_SERVICE))
        requireActivity().stopService(Intent(requireActivity(), LocationService::class.java))

        requireActivity().stopService(Intent(requireActivity(), BatteryService::class.java))

        requireActivity().stopService(Intent(requireActivity(), CompassService::class.java))

        System.exit(0)
        android.os.Process.killProcess(android.os.Process.myPid())
    }


    //Проверка на существование сервиса
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        // Same check as isMyServiceRunning, but it takes the context as a parameter instead of
        // using the activity.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getRunningServices(Integer.MAX_VALUE)?.forEach { service ->
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }



    /**
     * Returns true only for cellular, Wi-Fi or Ethernet transport on the active network. No active
     * network, or any other transport alone, gives false.
     */
    private fun isOnline(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Timber.i("NetworkCapabilities.TRANSPORT_CELLULAR")
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Timber.i("NetworkCapabilities.TRANSPORT_WIFI")
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                Timber.i("NetworkCapabilities.TRANSPORT_ETHERNET")
                return true
            }
        }
        return false
    }

    internal val webView: WebView get() = binding.webMap

    /**
     * Switches to the error screen. It locks portrait orientation, stores the request and error
     * for the share button and swaps the map for errorFrame.
     */
    fun receiverWebViewError(request: WebResourceRequest, error: WebViewError) {
        requireActivity().requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // postValue delivers on the main thread later, so observers and the share button see these
        // values after this call returns.
        viewModel.request.postValue(request)
        viewModel.error.postValue(error)
        binding.webMap.visibility = View.GONE
        binding.errorFrame.visibility = View.VISIBLE



    }


    fun getManagerNotification() : ManagerNotification {
        // Throws if called before initFunc has created the manager.
        return managerNotification
    }

    fun openTree() {
        // Asks the user for a document tree; onActivityResult checks that it is the SD card root.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
            Constants.getResourceInt(R.integer.result_code_for_sd_permission_2))
    }

    internal val managerFileHandler: ManagerFileSystem get() = managerFileSystem

    fun getIntervalGPS(intervalDate: IntervalDate, outputStream: OutputStream) {
        // Runs on the IO dispatcher within the fragment's lifecycle; the interval bounds are
        // passed through unchanged.
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.getIntervalGPS(intervalDate.startDate,intervalDate.stopDate,outputStream)
        }

    }

    fun getIntervalGpx(intervalDate: IntervalDate, outputStream: OutputStream) {
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.getIntervalGpx(intervalDate.startDate,intervalDate.stopDate,outputStream)
        }
    }
    /**
     * Pre-fills the current origin with the cursor at the end. Confirming unchanged text does
     * nothing; anything else goes to saveNewOrigin.
     */
    fun showSetHostDialog() {
        val context = requireContext()
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(currentOrigin)
            setSelection(currentOrigin.length)
        }
        AlertDialog.Builder(context)
            .setTitle("Изменить сервер")
            .setView(input)
            .setPositiveButton("Изменить") { _, _ ->
                val newHost = input.text.toString().trim()
                if (newHost != currentOrigin) {
                    saveNewOrigin(newHost)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
    private fun saveNewOrigin(newOrigin: String) {
        try {
            // Базовая валидация URL
            val url = URL(newOrigin)
            val sb = StringBuilder()
            sb.append(url.protocol + "://" + url.host)
            if (url.port != -1 && url.port != url.defaultPort) {
                sb.append(":" + url.port)
            }
            sb.append("/") // сслыка является origin
            if (sb.toString() == newOrigin) {
                Toast.makeText(requireContext(), "Сервер обновлён: $newOrigin", Toast.LENGTH_SHORT).show()
                // The config is saved before the field changes and the page reloads, so the new
                // host survives a restart.
                updateCurrentOriginInConfig(newOrigin)
                currentOrigin = newOrigin
               // The dialog callback already runs on the UI thread, where runOnUiThread executes
               // the reload at once.
               requireActivity().runOnUiThread {onLoadUrlWebView(currentOrigin) } // ПЕРЕЗАГРУЗИТЬ!
            } else {
                Toast.makeText(requireContext(), "Неверный формат", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Показать ошибку: "Неверный формат URL"
            Toast.makeText(requireContext(), "Неверный формат", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Read-modify-write of the whole config JSON: only serverHost changes, and Gson keeps only the
     * fields MapConfigFlavor declares.
     */
    private fun updateCurrentOriginInConfig(newOrigin: String) {
        val mapConfig: MapSettings.MapConfigFlavor =
            Gson().fromJson(SharedPreferencesHandler.mapPreference, MapSettings.MapConfigFlavor::class.java)

        mapConfig.serverHost = newOrigin
        SharedPreferencesHandler.mapPreference = Gson().toJson(mapConfig)
    }

    private fun checkNetwork() {

    }
    /**
     * Receives the SD tree URI and its resolved path once onActivityResult confirms the tree is
     * the SD root.
     */
    interface PermissionSDListener {
        fun setPermissionSD(treeUri: Uri, path: String?)
    }
    /**
     * Обработка нажатия кнопки назад
     */
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        // The callback is created enabled and never disabled here, so back presses never reach the
        // default handling; they are only forwarded to the page through managerSSE.
        override fun handleOnBackPressed() {
            // the event stream exists only once the web view has started
            if (this@MainFragmentBase::managerSSE.isInitialized) managerSSE.pressButtonBack()
            Timber.d("Нажатие на кнопку назад в MainFragment")
        }
    }
}
