/*
 * Returns the same wrapped fragment on every call.
 */
package ru.cytador.tca

import androidx.fragment.app.Fragment

private class FragmentProvider(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke() = fragment
}
