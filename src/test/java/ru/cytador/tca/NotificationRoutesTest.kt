/*
 * Drives the notification routes through TestPage.call, which sends a NotificationChannelInfo or
 * NotificationBuildData as JSON to /android/<route>. It then checks the outcome in Robolectric's
 * NotificationManager and started-activity shadows. The first test takes one channel through
 * create, read, open settings and delete, in that order, and then shows that deleting the channel
 * "downloader" leaves it in place. The second test posts a notification on a channel it has just
 * created.
 */
package ru.cytador.tca

import android.app.NotificationManager
import android.provider.Settings
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cytador.tca.openapi.NotificationBuildData
import ru.cytador.tca.openapi.NotificationChannelInfo

@RunWith(RobolectricTestRunner::class)
class NotificationRoutesTest {
    /**
     * Fields are positional: id, description, importance, the name the system channel shows, and
     * the vibrate flag read back below.
     */
    private val news = NotificationChannelInfo("news", "Новости", NotificationManager.IMPORTANCE_DEFAULT, "News", true)

    @Test
    fun channelsAreCreatedReadOpenedAndDeletedButReservedOnesStay() {
        val page = TestPage(TestDevice.openMainScreen())
        val manager = page.activity.getSystemService(NotificationManager::class.java)!!

        page.call("createNotificationChannel", news)
        assertEquals("News", manager.getNotificationChannel("news").name)
        // The read route answers with JSON of the same shape as the request, which is parsed back
        // into NotificationChannelInfo.
        val read = Gson().fromJson(page.call("readNotificationChannel", news), NotificationChannelInfo::class.java)
        assertEquals(listOf("news", "Новости", NotificationManager.IMPORTANCE_DEFAULT, true),
            listOf(read.channelId, read.description, read.importance, read.vibrate))

        page.call("openSettingsNotificationChannel", news)
        // nextStartedActivity takes the intent the route started: the channel-settings screen for
        // this channel and this app.
        val settings = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("news", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(page.activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        page.call("deleteNotificationChannel", news)
        assertNull(manager.getNotificationChannel("news"))

        val reserved = news.copy(channelId = "downloader")
        page.call("createNotificationChannel", reserved)
        page.call("deleteNotificationChannel", reserved)
        // The delete of "downloader" is ignored, so that channel is still there.
        assertNotNull(manager.getNotificationChannel("downloader"))
    }

    @Test
    fun notificationIsPostedOnChannel() {
        val page = TestPage(TestDevice.openMainScreen())
        page.call("createNotificationChannel", news)
        // 7 is the notification id looked up below. The channel is created first so the
        // notification has a channel to post on.
        page.call("postNotification", NotificationBuildData(7, "news", "Тревога", "Текст", false, true, false))

        val posted = shadowOf(page.activity.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("news", posted.channelId)
        assertEquals("Тревога", shadowOf(posted).contentTitle)
        // The posted notification carries FLAG_AUTO_CANCEL, so tapping it dismisses it.
        assertTrue(posted.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
    }
}
