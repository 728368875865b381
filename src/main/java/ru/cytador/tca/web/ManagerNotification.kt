/*
 * Wraps the system NotificationManager so callers can create, read, update, delete and open
 * notification channels described by NotificationChannelInfo, and post notifications described by
 * NotificationBuildData. Channel ids listed in the channels_id string array are reserved: update
 * and delete leave them untouched, while create only skips ids that already exist. Because
 * creation never overwrites an existing channel, updating works by deleting the old channel and
 * creating it again. Every lookup scans notificationManager.notificationChannels by id, so no
 * channel state is cached here.
 */
package ru.cytador.tca.web

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import ru.cytador.tca.R
import ru.cytador.tca.openapi.NotificationBuildData
import ru.cytador.tca.openapi.NotificationChannelInfo
import timber.log.Timber

class ManagerNotification(private val context: Context) {

    private val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val mTag = "NotificationManager"

    fun createNotificationChannel(notificationChannelInfo: NotificationChannelInfo)  {
        // NotificationChannel exists only from API 26, so this path assumes Android 8.0 or later.
        val channel = NotificationChannel (notificationChannelInfo.channelId,
            notificationChannelInfo.channelName,
            notificationChannelInfo.importance)

        channel.description = notificationChannelInfo.description

        if (notificationChannelInfo.vibrate) {
            // Pattern in milliseconds: wait 1000, vibrate 1000, pause 100.
            channel.vibrationPattern = longArrayOf(1000L, 1000L, 100L)
            channel.enableVibration(true)
        }


        // Skipped when a channel with this id already exists, so changed settings are not applied
        // here; updateNotificationChannel deletes the channel first for that reason.
        if (checkChannels(notificationChannelInfo)) {
            // Регистрируем канал в системе
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns the matching channel as JSON, or an empty string when no channel has that id; only
     * the channelId of the argument is used.
     */
    fun readNotificationChannel(notificationChannelInfo: NotificationChannelInfo): String {
        var notificationChannelInfoResult: NotificationChannelInfo? = null
         for (notificationChannel in notificationManager.notificationChannels) {
             if (notificationChannel.id == notificationChannelInfo.channelId) {
                 notificationChannelInfoResult = convertNotificationChannel(notificationChannel)
             }
         }

         return if (notificationChannelInfoResult == null) "" else Gson().toJson(notificationChannelInfoResult)
    }

    /**
     * Does nothing for an unknown or reserved id. Otherwise it deletes the channel and recreates
     * it from the new info; the deleted id is no longer listed, so the recreate passes
     * checkChannels.
     */
    fun updateNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        var notificationChannelReplace: NotificationChannel? = null

        // Поиск канала в общем списке каналов
        for (notificationChannel in notificationManager.notificationChannels) {
            if (notificationChannel.id == notificationChannelInfo.channelId) {
                notificationChannelReplace = notificationChannel
            }
        }

        // Если канал найден и является не зарезервированным
        if (notificationChannelReplace != null && checkReservedChannels(notificationChannelInfo)) {
            // Замена удаляемого канала
            notificationManager.deleteNotificationChannel(notificationChannelReplace.id)
            createNotificationChannel(notificationChannelInfo)
        }
    }

    /**
     * Copies id, description, importance, group and the vibration flag; the channel's name is not
     * read.
     */
    private fun convertNotificationChannel(notificationChannel: NotificationChannel): NotificationChannelInfo {
        val channelId = notificationChannel.id
        val description = notificationChannel.description
        val importance = notificationChannel.importance
        val group: String? = notificationChannel.group
        val notificationBeVibrate = notificationChannel.shouldVibrate()

        return NotificationChannelInfo(
            channelId,
            description,
            importance,
            group,
            notificationBeVibrate
        )
    }

    /**
     * Reserved ids are ignored; any other id is handed to the system for deletion.
     */
    fun deleteNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        if (checkReservedChannels(notificationChannelInfo)) {
            // Удаление канала из системы
            notificationManager.deleteNotificationChannel(notificationChannelInfo.channelId)
        }
    }

    /**
     * Opens the system settings screen for the channel only if a channel with that id exists; the
     * package extra is a fixed string, not read from context.
     */
    fun openNotificationChannel(notificationChannelInfo: NotificationChannelInfo) {
        // Поиск канала в общем списке каналов
        for (notificationChannel in notificationManager.notificationChannels) {
            if (notificationChannel.id == notificationChannelInfo.channelId) {
                // Открытие системных настроек канала
                val channelIntent: Intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, "ru.cytador.tca.production")
                    putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannelInfo.channelId)
                }
                context.startActivity(channelIntent)
            }
        }
    }

    fun postNotification(notificationBuildData: NotificationBuildData) {
        // On Android 8.0 and later the channel id must name an existing channel for the
        // notification to appear.
        val builder = NotificationCompat.Builder(context, notificationBuildData.channelId)
            .setContentTitle(notificationBuildData.contentTitle)
            .setContentText(notificationBuildData.contentText)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setOngoing(notificationBuildData.onGoing)
            .setAutoCancel(notificationBuildData.autoCancel)

        if (notificationBuildData.vibrate) {
            // Pattern: wait 1000 ms, vibrate 1000 ms, pause 1000 ms; on Android 8.0 and later the
            // channel's own vibration settings apply instead.
            builder.setVibrate(longArrayOf(1000L, 1000L, 1000L))
        }

        Timber.d("${notificationBuildData.channelId} + ${notificationBuildData.notificationId}")

        with(NotificationManagerCompat.from(context)) {
            // Posting again with the same notificationId replaces the earlier notification.
            notify(notificationBuildData.notificationId, builder.build())
        }
    }

    /**
     * True when no existing channel has this id.
     */
    private fun checkChannels(notificationChannelInfo: NotificationChannelInfo): Boolean {
        for (notifyChannel in notificationManager.notificationChannels) {
            if (notificationChannelInfo.channelId == notifyChannel.id) {
                return false
            }
        }

        return true
    }

    /**
     * True when the id is not reserved, so callers read true as permission to change or delete the
     * channel.
     */
    private fun checkReservedChannels(notificationChannelInfo: NotificationChannelInfo): Boolean {

        for (notifyChannelReserved in context.resources.getStringArray(R.array.channels_id)) {
            if (notificationChannelInfo.channelId == notifyChannelReserved) {
                return false
            }
        }

        return true
    }

}
