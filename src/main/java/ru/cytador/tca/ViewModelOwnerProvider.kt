/*
 * Casts the producer's result to ViewModelStoreOwner on each call, so a result of another type
 * fails the cast.
 */
package ru.cytador.tca

import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelOwnerProvider(private val ownerProducer: () -> Any?) :
    Function0<ViewModelStoreOwner> {
    override fun invoke() = ownerProducer() as ViewModelStoreOwner
}
