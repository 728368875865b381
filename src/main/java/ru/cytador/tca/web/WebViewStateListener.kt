/*
 * Logs a debug message through Timber when the view it is registered on attaches to or detaches
 * from a window.
 */
package ru.cytador.tca.web

import android.view.View
import timber.log.Timber

class WebViewStateListener: View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        Timber.d("onViewAttachedToWindow")
    }

    override fun onViewDetachedFromWindow(v: View) {
        Timber.d("onViewDetachedFromWindow")
    }
}
