/*
 * Open base view model for the start fragment; so far it holds only a private log tag.
 */
package ru.cytador.tca.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class StartFragmentViewModelBase(private val application: Application) : AndroidViewModel(application) {

    private val mTag = "StartFragmentViewModel"

}
