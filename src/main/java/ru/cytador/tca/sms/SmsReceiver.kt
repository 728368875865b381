/*
 * Handles incoming SMS broadcasts: it rebuilds the message text from the PDUs in the intent. If
 * TcaFilter accepts the body, it passes the sender and text to whichever MainFragmentBase was last
 * registered through the companion. A matching message can only be delivered after setMainFragment
 * has been given a fragment.
 */
package ru.cytador.tca.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage

import ru.cytador.tca.MainFragmentBase
import ru.cytador.tca.util.TcaFilter
import ru.cytador.tca.util.VersionApiUtil

import timber.log.Timber

/**
 * Watch for SMS received
 *
 */

class SmsReceiver : BroadcastReceiver() {
    private val mTag = "SmsReceiver"
    private val pduType = "pdus"

    override fun onReceive(context: Context?, intent: Intent) {
        Timber.d("Пришла смс")
        val bundle = intent.extras!!
        val msgs: Array<SmsMessage?>
        val format = bundle.getString("format")
        // A long message arrives as several PDUs. Each one is decoded and its body appended in
        // order, so a three-part SMS yields one joined body.
        val pdus = bundle.get(pduType) as Array<Any>?

        if (pdus != null) {

            val moreApiM = VersionApiUtil.moreApiM()
            msgs = arrayOfNulls(pdus.size)
            val body = StringBuilder()

            for (i in msgs.indices) {
                if (moreApiM) {
                    // The format extra tells the decoder how the PDU is encoded. When
                    // VersionApiUtil.moreApiM() is false, the older single-argument call is used
                    // instead.
                    msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                } else {
                    msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                }

                body.append(msgs[i]!!.messageBody)
            }

            // The sender is read from the first part only.
            Timber.d("onNUm: " + msgs[0]!!.originatingAddress)
            Timber.d("onReceive: $body")

            if (TcaFilter.getTcaMessage(body.toString())) {
                mMainFragment?.receiveSms(msgs[0]!!.originatingAddress!!, body.toString())
            }
        }
    }

    companion object {
        /**
         * Kept in the companion so every receiver instance sees the same fragment; a matching SMS
         * that arrives while none is set is dropped. The fragment clears it when destroyed.
         */
        private var mMainFragment: MainFragmentBase? = null

        fun setMainFragment(mainFragment: MainFragmentBase?) {
            mMainFragment = mainFragment
        }
    }
}
