package ru.cytador.tca.sms

/**
 * For get status after sending sms
 * @see SmsStatusSendReceiver
 */
interface IStatusSMS {
    /**
     * Called once per send result; status is true only when the send result is RESULT_OK.
     */
    fun statusSMS(id: String, status: Boolean)
}
