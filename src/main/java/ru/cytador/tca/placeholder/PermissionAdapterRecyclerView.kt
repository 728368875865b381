/*
 * Renders a list of permission entries, each a permission name plus a granted flag, as rows in a
 * RecyclerView. Each entry is shown with an icon, a title, a status line and a granted/not-granted
 * image. A row can also get an info button that asks the hosting fragment to open an explanation
 * dialog. The lookup helpers turn a manifest permission string into a string resource, drawable or
 * navigation action id, and bind calls them for every row. Updates go through ListAdapter with
 * DiffItem, so only changed rows are rebound.
 */
package ru.cytador.tca.placeholder

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.cytador.tca.PermissionLaunchFragment
import ru.cytador.tca.R
import ru.cytador.tca.data.permission.PermissionCheck
import ru.cytador.tca.databinding.PermissionItemBinding

/**
 * The context is used only to resolve string resources. The fragment is called back when an info
 * button is tapped.
 */
class PermissionAdapterRecyclerView(private val context: Context,
                                    private val permissionLaunchFragment: PermissionLaunchFragment)
    : ListAdapter<PermissionCheck, PermissionAdapterRecyclerView.ViewHolder>(DiffItem){

    /**
     * Holds the row's views taken from the binding once, so rebinding a recycled row does no view
     * lookups.
     */
    inner class ViewHolder(binding: PermissionItemBinding): RecyclerView.ViewHolder(binding.root){
        val textPermission: TextView = binding.textPermission
        val descriptionPerm: ImageView = binding.descriptionPerm
        val imagePerm: ImageView = binding.imagePerm
        val descriptionInfo: ImageView = binding.descriptionInfo
        val statusPermission: TextView = binding.statusPermission
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionAdapterRecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself when it lays it
        // out.
        return ViewHolder(PermissionItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        // The status flag picks the image: true gives checkbox, false gives uncheck.
        holder.descriptionPerm.setImageResource(getPermissionImageIdStatus(item.status))

        holder.textPermission.setText(getPermissionText(item.permission))

        // This text is chosen by the permission, not by the granted flag. It only distinguishes
        // location from storage entries.
        holder.statusPermission.setText(getStatusPermissionText(item.permission))

        holder.imagePerm.setImageResource(getPermissionImageId(item.permission))

        // Visibility is set in both branches because holders are reused. A holder that showed the
        // button for a location row would otherwise keep showing it for a camera row.
        if (checkComplicatedPermission(item.permission)){
            holder.descriptionInfo.visibility = View.VISIBLE
            holder.descriptionInfo.setOnClickListener {
                // The lambda captures this row's item. Binding the holder again replaces the
                // listener with one for the new item.
                permissionLaunchFragment.showDialogPermission(
                    getNavigateAddressForDialog(item.permission))
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows keep the same layout.
            holder.descriptionInfo.visibility = View.INVISIBLE
        }
    }

    /**
     * The permission string is the row's identity, and the granted flag is its content. For
     * example, the same permission going from false to true counts as the same item with changed
     * contents, so only that row is rebound.
     */
    object DiffItem: DiffUtil.ItemCallback<PermissionCheck>(){
        override fun areItemsTheSame(oldItem: PermissionCheck, newItem: PermissionCheck): Boolean {
            return oldItem.permission == newItem.permission
        }

        override fun areContentsTheSame(oldItem: PermissionCheck, newItem: PermissionCheck): Boolean {
            return oldItem.permission == newItem.permission && oldItem.status == newItem.status
        }
    }

    /**
     * Both location permissions map to the location text and both storage permissions map to the
     * memory text. Any other permission gets a single space.
     */
    private fun getStatusPermissionText(permission: String): String{
        return when(permission){
            Manifest.permission.ACCESS_FINE_LOCATION ->
                context.resources.getString(R.string.status_permission_location)
            Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                context.resources.getString(R.string.status_permission_memory)
            Manifest.permission.MANAGE_EXTERNAL_STORAGE ->
                context.resources.getString(R.string.status_permission_memory)
            Manifest.permission.ACCESS_BACKGROUND_LOCATION ->
                context.resources.getString(R.string.status_permission_location)
            else -> " "
        }
    }

    // Permissions that get an info button opening an explanation dialog
    private fun checkComplicatedPermission(permission: String): Boolean{
        return when(permission){
            Manifest.permission.ACCESS_FINE_LOCATION -> true
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> true
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> true
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> true
            else -> false
        }
    }

    /**
     * Returns a navigation action id for PermissionLaunchFragment.showDialogPermission. Fine and
     * background location share the geo dialog, and the two storage permissions share the memory
     * dialog.
     */
    private fun getNavigateAddressForDialog(permission: String): Int {
        return when(permission){
            Manifest.permission.ACCESS_FINE_LOCATION ->
                R.id.action_permissionLaunchFragment_to_geoPermissionDialog
            Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                R.id.action_permissionLaunchFragment_to_memoryPermissionDialog
            Manifest.permission.MANAGE_EXTERNAL_STORAGE ->
                R.id.action_permissionLaunchFragment_to_memoryPermissionDialog
            Manifest.permission.ACCESS_BACKGROUND_LOCATION ->
                R.id.action_permissionLaunchFragment_to_geoPermissionDialog 
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ->
                R.id.action_permissionLaunchFragment_to_activityModeDialog
            else -> R.drawable.baseline_settings_24
        }
    }

    /**
     * The when is exhaustive over Boolean, so no else branch is needed.
     */
    private fun getPermissionImageIdStatus(status: Boolean): Int{
        return when(status){
            true -> R.drawable.checkbox
            false -> R.drawable.uncheck
        }
    }

    /**
     * Several permissions share an icon, such as both location permissions. Any permission not
     * listed gets the settings icon.
     */
    private fun getPermissionImageId(permission: String): Int{
        return when(permission){
            Manifest.permission.POST_NOTIFICATIONS -> R.drawable.memory_item
            Manifest.permission.ACCESS_FINE_LOCATION -> R.drawable.geo_location_item
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> R.drawable.memory_item
            Manifest.permission.RECEIVE_SMS -> R.drawable.read_write_sms_item
            Manifest.permission.BLUETOOTH_CONNECT -> R.drawable.nearby_devices_item
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> R.drawable.control_item
            Manifest.permission.CAMERA -> R.drawable.baseline_camera_alt_30
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> R.drawable.memory_item
            Manifest.permission.RECORD_AUDIO -> R.drawable.baseline_audiotrack_24
            Manifest.permission.READ_CONTACTS -> R.drawable.contacts_item
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> R.drawable.geo_location_item
            else -> R.drawable.baseline_settings_24
        }
    }

    /**
     * The title strings are shared the same way as the icons, and an unlisted permission shows the
     * literal text "Error text".
     */
    private fun getPermissionText(permission: String): String{
        return when(permission){
            Manifest.permission.POST_NOTIFICATIONS ->
                context.resources.getString(R.string.notification_item)
            Manifest.permission.ACCESS_FINE_LOCATION ->
                context.resources.getString(R.string.geo_item)
            Manifest.permission.MANAGE_EXTERNAL_STORAGE ->
                context.resources.getString(R.string.memory_item)
            Manifest.permission.RECEIVE_SMS ->
                context.resources.getString(R.string.sms_item)
            Manifest.permission.BLUETOOTH_CONNECT ->
                context.resources.getString(R.string.nearby_item)
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ->
                context.resources.getString(R.string.control_item)
            Manifest.permission.CAMERA -> context.resources.getString(R.string.camera_item)
            Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                context.resources.getString(R.string.memory_item)
            Manifest.permission.RECORD_AUDIO ->
                context.resources.getString(R.string.audio_item)
            Manifest.permission.READ_CONTACTS ->
                context.resources.getString(R.string.contacts_item)
            Manifest.permission.ACCESS_BACKGROUND_LOCATION ->
                context.resources.getString(R.string.geo_item)
            else -> "Error text"
        }
    }
}
