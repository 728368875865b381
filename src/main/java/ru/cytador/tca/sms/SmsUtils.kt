/*
 * Sends text messages through SmsManager and reads, filters and deletes messages through the
 * Telephony SMS content provider. sendSMS attaches a broadcast PendingIntent carrying the caller's
 * id, so the sent result comes back through SmsStatusSendReceiver. getFilterSMS and
 * getFilterNewSMS share a watermark in SharedPreferencesHandler: each stores the date of the
 * newest matching message, and getFilterNewSMS returns only matches dated after the stored value.
 * The filter and delete methods log and swallow exceptions, while getAllSMS lets its exception
 * reach the caller.
 */
package ru.cytador.tca.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.Date

import ru.cytador.tca.R
import ru.cytador.tca.openapi.DataSMS
import ru.cytador.tca.openapi.SmsMessage
import ru.cytador.tca.util.Constants
import ru.cytador.tca.util.SharedPreferencesHandler
import ru.cytador.tca.util.VersionApiUtil

import timber.log.Timber

/**
 * Object for sent and get SMS messages
 *
 * @see SmsReceiver
 * @see SmsStatusSendReceiver
 */

object SmsUtils {

    private val mTag = "SmsUtils"

    /**
     * Отправка смс сигнализации
     */
    fun sendSMS(id: String, number: String, text: String, activity: Activity) {
        // On newer APIs the SmsManager comes from the activity's system services; otherwise the
        // default instance is used.
        val smsManager: SmsManager =
            if (VersionApiUtil.moreApiM()) {
                activity.getSystemService(SmsManager::class.java)!!
            } else
                SmsManager.getDefault()

        Timber.d("Менеджер сделали")

        try {
            val intent = Intent(Constants.getResourceString(R.string.RECEIVER_ACTION_SMS))
            intent.putExtra("id", id)

            // The request code is id.hashCode(), so different ids normally get separate
            // PendingIntents. When two sends share a code, FLAG_UPDATE_CURRENT replaces the
            // extras, and the id extra is what SmsStatusSendReceiver reads back.
            val sentPI: PendingIntent =
                PendingIntent.getBroadcast(
                    activity.baseContext, id.hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

            // Only a sent-status intent is passed and no delivery report is requested. Any
            // exception thrown here, such as a missing permission, is only logged.
            smsManager.sendTextMessage(
                number,
                null,
                text,
                sentPI,
                null
            )

        } catch (e: Exception) {
            Timber.d(e.toString())
        }
    }

    /**
     * A null id, number or text throws NullPointerException before anything is sent.
     */
    fun sendSMS(dataSMS: DataSMS, activity: Activity) {
        sendSMS(
            dataSMS.id!!,
            dataSMS.number!!,
            dataSMS.text!!,
            activity
        )
    }

    /**
     * Есть ли права на отправку смс
     */
    private fun haveRightToSendSMS(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * *Проверка наличия разрешений на отправку и чтение сообщений из инбокса
     */
    fun requirePermissionToSendSMS(context: Context) {
        // Only SEND_SMS is checked, but the request asks for both SEND_SMS and READ_SMS with
        // request code 0. The context has to be an Activity for the cast to succeed.
        if (!haveRightToSendSMS(context)) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS),
                0
            )
        }
    }

    /**
     * Returns the bodies of all inbox messages, newest first because of the date DESC order. An
     * empty inbox throws RuntimeException after the cursor is closed.
     */
    fun getAllSMS(activity: Activity): List<String> {
        val arrList: MutableList<String> = mutableListOf()
        val cursor =
            activity.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms.BODY),
                null,
                null,
                "date DESC"
            )!!
        val count = cursor.count
        Timber.d("Размер смс - $count")

        if (cursor.moveToFirst()) {
            for (i in 0 until count) {
                arrList.add(cursor.getString(0))
                cursor.moveToNext()
            }
        } else {
            cursor.close()
            throw RuntimeException("You have no SMS in Inbox")
        }
        cursor.close()
        return arrList
    }

    /**
     * отфильтрованный список sms   фильтр см. [TcaFilter]
     *  @param activity Передача контекста в котором нужно получить все смс
     *  @param filterFunc Функция фильтрации sms, подаем сюда [TcaFilter::getTcaMessage]
     */
    fun getFilterSMS(activity: Activity, filterFunc: (String) -> Boolean): ArrayList<SmsMessage>? {
        try {
            val arrMsg = arrayListOf<SmsMessage>()
            // Rows are sorted by date ascending, so after the loop the last kept message is the
            // newest match.
            val cursor = activity.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.PERSON, Telephony.Sms.DATE,
                        Telephony.Sms.BODY, Telephony.Sms.TYPE),
                null,
                null,
                Telephony.Sms.DATE
            )

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val number = cursor.getString(0)
                    val date = cursor.getString(2)
                    val body = cursor.getString(3)

                    if (filterFunc(body)) {
                        arrMsg.add(SmsMessage("", number, body, date))
                    }

                } while (cursor.moveToNext())

                if (arrMsg.isNotEmpty())
                    // Stores the newest match's date as the watermark read by getFilterNewSMS;
                    // with matches dated 100 and 250 it stores 250.
                    SharedPreferencesHandler.setLastTimeSendSMS(
                        arrMsg[arrMsg.size - 1].date.toString())

            } else {
                cursor?.close()
                throw RuntimeException("You have no SMS TCA")
            }
            cursor.close()
            return arrMsg
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
        return null
    }

    /**
     * Список смс полученных позже, чем сохраненное значение
     * @param activity activity в которой нужно получить список смс
     * @param filterFunc Функция фильтрации
     */
    fun getFilterNewSMS(
        activity: Activity,
        filterFunc: (String) -> Boolean
    ): ArrayList<SmsMessage>? {
        try {
            val arrMsg = arrayListOf<SmsMessage>()
            Timber.d(Date().time.toString())
            // A stored value that cannot be parsed as a number falls back to 0, which lets every
            // matching message through the date check.
            val lastTime: Long = try {
                SharedPreferencesHandler.getSharedLastTimeSendSms().toLong()
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.d(e.toString())
                0
            }

            Timber.d(lastTime.toString())
            val cursor = activity.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.PERSON, Telephony.Sms.DATE,
                        Telephony.Sms.BODY, Telephony.Sms.TYPE),
                null,
                null,
                Telephony.Sms.DATE
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val number = cursor.getString(0)
                    val date = cursor.getString(2)
                    val body = cursor.getString(3)

                    // Dates are compared as numbers. With watermark 250, a matching message dated
                    // 300 is kept and one dated 250 is not.
                    if (filterFunc(body) && date.toLong() > lastTime) {
                        arrMsg.add(SmsMessage("", number, body, date))
                    }
                } while (cursor.moveToNext())

                if (arrMsg.isNotEmpty())
                    // Moves the watermark to the newest new match so the next call skips it. With
                    // no new matches, the old value stays.
                    SharedPreferencesHandler.setLastTimeSendSMS(
                        arrMsg[arrMsg.size - 1].date.toString())

            } else {
                cursor?.close()
                throw RuntimeException("You have no SMS")
            }
            cursor.close()
            return arrMsg
        } catch (e: Exception) {
            Timber.d(e.toString())
        }
        return null
    }

    /**
     * Удаление смс с мессенджера
     */
    fun deleteSMS(activity: Activity, message: String, number: String) {
        try {
            // Scans the whole inbox and deletes each message whose body and sender both equal the
            // arguments exactly, so duplicates are all removed.
            val cursor = activity.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(
                    "_id", "thread_id", "address", "person", "date",
                    "body"
                ), null, null, "date"
            )

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val id = cursor.getLong(0)
                    val address = cursor.getString(2)
                    val body = cursor.getString(5)
                    if (message == body && address == number) {
                        // Each deletion targets a single row by its _id.
                        activity.contentResolver.delete(Uri.parse("content://sms/$id"), null, null)
                    }
                } while (cursor.moveToNext())
            } else {
                cursor?.close()
                throw RuntimeException("You have no SMS in Inbox")
            }
            cursor.close()

        } catch (e: Exception) {
            Timber.d("Could not delete SMS from inbox: ${e.message}")
        }
    }
}
