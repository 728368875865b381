/*
 * Picks the ViewModelProvider.Factory for view models: the lazily resolved owner's default factory
 * when the owner has one, otherwise the fragment's own default factory.
 */
package ru.cytador.tca

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class MainFragmentBaseViewModelFactory(private val fragment: Fragment, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // The lazy owner is resolved here, and only when a factory is asked for.
        val owner = ownerDelegate.value
        val defaultViewModelProviderFactory = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelProviderFactory else null
        return defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
    }
}
