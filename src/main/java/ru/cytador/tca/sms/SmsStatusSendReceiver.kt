/*
 * Receives the sent-status broadcast of a PendingIntent built by SmsUtils.sendSMS. It reads the
 * message id from the extras and tells the registered IStatusSMS whether sending succeeded.
 */
package ru.cytador.tca.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Get status after sending sms
 * @see IStatusSMS
 */
class SmsStatusSendReceiver : BroadcastReceiver() {
    private var iStatusSMS: IStatusSMS? = null
    private val mTag = "SmsStatusSendReceiver"

    /**
     * Must be called before any broadcast reaches onReceive, which dereferences the listener with
     * !!.
     */
    fun setIStatusSMS(iStatusSMS: IStatusSMS) {
        this.iStatusSMS = iStatusSMS
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val id =
            intent!!.getStringExtra("id")

        // The platform sets resultCode for the sent PendingIntent. Only Activity.RESULT_OK reports
        // true; each listed SmsManager error and any other code reports false.
        when (resultCode) {
            Activity.RESULT_OK -> {
                iStatusSMS!!.statusSMS(id!!, true)
            }
            android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                iStatusSMS!!.statusSMS(id!!, false)
            }
            android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF -> {
                iStatusSMS!!.statusSMS(id!!, false)
            }
            android.telephony.SmsManager.RESULT_ERROR_NULL_PDU -> {
                iStatusSMS!!.statusSMS(id!!, false)
            }
            android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE -> {
                iStatusSMS!!.statusSMS(id!!, false)
            }
            else -> {
                iStatusSMS!!.statusSMS(id!!, false)
            }
        }
    }
}
