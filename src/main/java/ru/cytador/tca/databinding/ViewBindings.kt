/*
 * Hand-written view bindings: each class takes an inflated root view and looks up its child views
 * with requireViewById. A missing id therefore fails when the binding is constructed, not when the
 * view is first used. Each companion inflate method inflates the matching layout and wraps its
 * result. Two of them inflate with no parent, so their root gets no layout params from one; the
 * rest pass the caller's parent and attach flag straight to LayoutInflater.
 */
package ru.cytador.tca.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cytador.tca.R

// View bindings of the layouts: the views the code uses, found by their ids.

class ActivitySendLogBinding(val root: View) {
    val errorMessage: TextView = root.requireViewById(R.id.errorMessage)
    val send: Button = root.requireViewById(R.id.send)
    val sendReport: Button = root.requireViewById(R.id.sendReport)

    companion object {
        // No parent and no attach, so the returned root stands alone until the caller places it.
        fun inflate(inflater: LayoutInflater) =
            ActivitySendLogBinding(inflater.inflate(R.layout.activity_send_log, null, false))
    }
}

class FragmentAppUpdateBinding(val root: View) {
    val currentVersion: TextView = root.requireViewById(R.id.currentVersion)
    val nextButton: Button = root.requireViewById(R.id.next_button)
    val logsButton: Button = root.requireViewById(R.id.logs_button)

    companion object {
        // With attachToParent true, LayoutInflater returns the parent rather than the layout root,
        // so root is then the parent and the lookups search all of its children.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentAppUpdateBinding(inflater.inflate(R.layout.fragment_app_update, parent, attachToParent))
    }
}

/**
 * The map WebView, the GPS button, and an error frame with its send and exit buttons.
 */
class FragmentMainBinding(val root: View) {
    val webMap: WebView = root.requireViewById(R.id.webMap)
    val gps: ImageButton = root.requireViewById(R.id.gps)
    val errorFrame: View = root.requireViewById(R.id.error_frame)
    val sendDeveloper: Button = root.requireViewById(R.id.send_developer)
    val exitButton: Button = root.requireViewById(R.id.exit_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentMainBinding(inflater.inflate(R.layout.fragment_main, parent, attachToParent))
    }
}

/**
 * The permission list screen: its RecyclerView and the permission and exit buttons.
 */
class FragmentPermissionLaunchBinding(val root: View) {
    val listView: RecyclerView = root.requireViewById(R.id.listView)
    val permButton: Button = root.requireViewById(R.id.perm_button)
    val exitButton: Button = root.requireViewById(R.id.exit_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPermissionLaunchBinding(inflater.inflate(R.layout.fragment_permission_launch, parent, attachToParent))
    }
}

/**
 * One row of the permission list, with an icon, a name, a status text and two description images.
 */
class PermissionItemBinding(val root: View) {
    val imagePerm: ImageView = root.requireViewById(R.id.image_perm)
    val textPermission: TextView = root.requireViewById(R.id.text_permission)
    val statusPermission: TextView = root.requireViewById(R.id.status_permission)
    val descriptionInfo: ImageView = root.requireViewById(R.id.description_info)
    val descriptionPerm: ImageView = root.requireViewById(R.id.description_perm)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            PermissionItemBinding(inflater.inflate(R.layout.permission_item, parent, attachToParent))
    }
}

/**
 * The buttons are named for storage and SD, but ChoiceDialog fills their labels from
 * ChoiceDialogData.
 */
class FragmentChoiceDialogBinding(val root: View) {
    val textDialog: TextView = root.requireViewById(R.id.text_dialog)
    val choiceStorage: Button = root.requireViewById(R.id.choice_storage)
    val choiceSD: Button = root.requireViewById(R.id.choice_SD)

    companion object {
        // Inflated without a parent, so the container ChoiceDialog receives is not used.
        fun inflate(inflater: LayoutInflater) =
            FragmentChoiceDialogBinding(inflater.inflate(R.layout.fragment_choice_dialog, null, false))
    }
}
