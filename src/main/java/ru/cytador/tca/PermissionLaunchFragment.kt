/*
 * Shows which permissions and special accesses the app still lacks, and moves to the main screen
 * once checkAllPermissions passes for permissionListAllVersion. Each onStart either refreshes the
 * list and requests permissionListVersion, or goes to mainFragment. onViewCreated either navigates
 * at once or starts a once-per-second loop that redraws the list until the check passes. The
 * permission button takes the user through the battery optimisation exemption first, then
 * all-files access or the app's settings page, one screen per tap.
 */
package ru.cytador.tca

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.cytador.tca.data.permission.PermissionCheck
import ru.cytador.tca.databinding.FragmentPermissionLaunchBinding
import ru.cytador.tca.placeholder.PermissionAdapterRecyclerView
import ru.cytador.tca.util.checkAllPermissions
import ru.cytador.tca.util.checkIgnoringOptimizationPermission
import ru.cytador.tca.util.permissionCheck
import ru.cytador.tca.util.permissionListAllVersion
import ru.cytador.tca.util.permissionListVersion
import ru.cytador.tca.util.VersionApiUtil

import timber.log.Timber

class PermissionLaunchFragment : Fragment() {

    private var _binding: FragmentPermissionLaunchBinding? = null
    private val binding get() = _binding!!
    private val mTag = "PermLaunchFragment"
    /**
     * Keeps the loop in updatePermissions running. It turns false once all permissions pass, and
     * nothing sets it back, so polling never restarts for this instance.
     */
    private var pollingPermissions: Boolean = true

    /**
     * The result callback is empty, so grants from this dialog are seen only by later checks such
     * as the polling loop.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    )
    { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPermissionLaunchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // While the app is still subject to battery optimisations, a tap only asks for the
        // exemption. permissionHandle runs once the app is exempt, or at once when moreApiM is
        // false.
        binding.permButton.setOnClickListener {
            if (VersionApiUtil.moreApiM()) {
                val packageName = requireContext().packageName
                val pm = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.data = Uri.parse("package:$packageName")
                    requireContext().startActivity(intent)
                } else {
                    permissionHandle()
                }
            } else {
                permissionHandle()
            }
        }
        binding.exitButton.setOnClickListener {
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        if (checkAllPermissions(requireContext(), permissionListAllVersion)) {
            // The action starts from this destination, so navigating from elsewhere would throw;
            // the check skips navigation if the controller has already moved on.
            if (findNavController().currentDestination!!.id == R.id.permissionLaunchFragment) {
                findNavController().navigate(R.id.action_permissionLaunchFragment_to_mainFragment)
            }
        } else {
            updatePermissions()
        }
    }

    private fun updatePermissions() {
        // The loop is tied to the view's lifecycle, so it is cancelled at delay once the view is
        // destroyed. Checks run on Dispatchers.IO, while UI work is posted to the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            while (pollingPermissions) {
                Timber.d("Цикл")
                if (checkAllPermissions(
                        requireContext(),
                        permissionListAllVersion,
                    )
                ) {
                    requireActivity().runOnUiThread {
                        if (findNavController().currentDestination!!.id == R.id.permissionLaunchFragment) {
                            findNavController().navigate(R.id.action_permissionLaunchFragment_to_mainFragment)
                        }
                    }
                    pollingPermissions = false
                    break
                }
                // This point is reached only while a permission is still missing, so grants made
                // in system settings show up within about a second.
                requireActivity().runOnUiThread {
                    updateListPermissions()
                }
                delay(1000)
            }
        }
    }

    private fun permissionHandle() {
        // When moreEqualApiTIRAMISU is true, all-files access is asked for first. Once the app is
        // an external storage manager, or on older versions, the app details settings open
        // instead.
        if (VersionApiUtil.moreEqualApiTIRAMISU()) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                val uri = Uri.fromParts("package", activity?.packageName, null)
                intent.data = uri
                startActivity(intent)
            } else {
                transportToSettings()
            }
        } else {
            transportToSettings()
        }
    }

    /**
     * This runs each time the fragment is started again, so coming back from a settings screen
     * re-checks and either asks again or leaves.
     */
    override fun onStart() {
        super.onStart()
        startCarousel()
    }

    private fun updateListPermissions() {
        try {
            // запрос адаптера на изменение
            val list: ArrayList<PermissionCheck> = arrayListOf()
            for (perm: String in permissionListAllVersion) {
                list.add(
                    PermissionCheck(
                        perm,
                        permissionCheck(perm, requireContext())
                    )
                )
            }
            // Special accesses are listed from their own checks: all-files access when
            // moreEqualApiR is true, and the battery exemption when moreApiM is true.
            if (VersionApiUtil.moreEqualApiR()) {
                list.add(
                    PermissionCheck(
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                        Environment.isExternalStorageManager()
                    )
                )
            }
            if (VersionApiUtil.moreApiM()) {
                list.add(
                    PermissionCheck(
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        checkIgnoringOptimizationPermission(requireContext())
                    )
                )
            }
            // A fresh layout manager and adapter are set on every refresh, and the full list is
            // submitted to the new adapter.
            binding.listView.layoutManager = LinearLayoutManager(binding.listView.context)
            binding.listView.adapter = PermissionAdapterRecyclerView(requireContext(), this@PermissionLaunchFragment)
            (binding.listView.adapter as PermissionAdapterRecyclerView).submitList(list)
            (binding.listView.adapter as PermissionAdapterRecyclerView).notifyDataSetChanged()
        } catch (e: Exception) {
            // Errors while building the list are only printed, so a failed refresh neither crashes
            // the UI thread nor stops the polling loop.
            e.printStackTrace()
        }
    }

    private fun transportToSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity?.packageName, null)
        startActivity(intent)
    }

    private fun startCarousel() {
        if (!checkAllPermissions(requireContext(), permissionListAllVersion)) {
            updateListPermissions()
            requestMultiplePermissions.launch(
                permissionListVersion
            )
        } else {
            // This check skips navigation only when already on the main fragment, unlike the
            // checks that require the current destination to be this fragment. The main screen is
            // named by its destination, as a permission dialog over this screen has no action to it.
            if (findNavController().currentDestination!!.id != R.id.mainFragment) {
                findNavController().navigate(R.id.mainFragment)
            }
        }
    }

    /**
     * Navigates by whatever action or destination id is given. It is public, so code holding this
     * fragment can call it.
     */
    fun showDialogPermission(navigate: Int) {
       findNavController().navigate(navigate)
    }
}
