/*
 * Describes a notification channel; channelName is optional and defaults to null.
 */
package ru.cytador.tca.openapi

data class NotificationChannelInfo(
    val channelId: String,
    val description: String,
    val importance: Int,
    val channelName: String? = null,
    val vibrate: Boolean
)
