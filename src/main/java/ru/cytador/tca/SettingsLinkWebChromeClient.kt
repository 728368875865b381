/*
 * Answers WebView callbacks for a page. Geolocation prompts and resource permission requests are
 * decided by comparing the requesting origin with the app's origin. Console messages go to Timber
 * at a level that matches their severity.
 */
package ru.cytador.tca

import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import timber.log.Timber

/**
 * Location, camera and microphone go only to the page of the app's own origin.
 */
class SettingsLinkWebChromeClient(private val appOrigin: () -> String): WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        // The false retain flag keeps WebView from remembering this answer, so each later prompt
        // is decided again.
        callback.invoke(origin, isAppOrigin(origin), false)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request is ignored. A request from the app origin gets every resource it asked
        // for, and a request from any other origin is denied in full.
        if (request != null && isAppOrigin(request.origin.toString())) request.grant(request.resources) else request?.deny()
    }

    /**
     * The app origin is read again on each check, and trailing slashes are stripped on both sides,
     * so an origin ending in a slash matches the same origin without one.
     */
    private fun isAppOrigin(origin: String) = origin.trimEnd('/') == appOrigin().trimEnd('/')

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message()
        val lineNumber = consoleMessage.lineNumber()
        val sourceId = consoleMessage.sourceId() // The file/URL the message came from

        // Levels outside these five are dropped without logging.
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.TIP ->
                Timber.v("WebView Console [TIP]: $message (Line: $lineNumber), Source: $sourceId")

            ConsoleMessage.MessageLevel.LOG ->
                Timber.i("WebView Console: $message (Line: $lineNumber), Source: $sourceId")

            ConsoleMessage.MessageLevel.WARNING ->
                Timber.w("WebView Console: $message (Line: $lineNumber), Source: $sourceId")

            ConsoleMessage.MessageLevel.ERROR ->
                Timber.e("WebView Console: $message (Line: $lineNumber), Source: $sourceId")

            ConsoleMessage.MessageLevel.DEBUG ->
                Timber.d("WebView Console: $message (Line: $lineNumber), Source: $sourceId")

            else -> {}
        }
        // Returning true marks the message as handled by this client.
        return true
    }
}
