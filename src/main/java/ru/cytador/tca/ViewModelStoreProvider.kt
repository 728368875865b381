/*
 * Returns the view model store of the owner held by the Lazy, which resolves that owner on the
 * first call.
 */
package ru.cytador.tca

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    Function0<ViewModelStore> {
    override fun invoke() = ownerDelegate.value.viewModelStore
}
