/*
 * Immutable value holding the id, channel, texts and behaviour flags for one notification.
 */
package ru.cytador.tca.openapi

data class NotificationBuildData(
    val notificationId: Int,
    val channelId: String,
    val contentTitle: String,
    val contentText: String,
    val onGoing: Boolean,
    val autoCancel: Boolean,
    val vibrate: Boolean
)
