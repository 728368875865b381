/*
 * Turns app events into Server-Sent Events frames and pushes them all into one shared
 * CustomInputStream. The methods differ only in the event name: each builds "event:
 * <name>\ndata:<payload>\n\n", encodes it as UTF-8 and hands the whole frame to a single write
 * call. Callers pass an already serialized payload string, and nothing is buffered or queued here,
 * so one caller's frames reach the stream in call order.
 */
package ru.cytador.tca.openapi

import java.io.IOException
import ru.cytador.tca.util.CustomInputStream

/**
 * customInputStream is the only state; all fifteen methods write into it, so its reader sees every
 * event type interleaved on one channel.
 */
class WebHookRouting(
    private val customInputStream: CustomInputStream
) {

    @Throws(IOException::class)
    fun locationWebHook(data: String) {
        // No space follows "data:", so the payload is read verbatim; the trailing blank line ends
        // the event, and a newline inside data would end the data field early.
        val eventData = "event: location\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        // The whole frame goes out in one write, so its event and data lines are never split
        // across writes from this class.
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun batteryWebHook(data: String) {
        val eventData = "event: battery\ndata:$data\n\n"
        // Example: batteryWebHook("42") yields "event: battery\ndata:42\n\n", which is 24 bytes;
        // non-ASCII characters take two to four bytes each.
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun azimuthWebHook(data: String) {
        val eventData = "event: azimuth\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    fun receiverSmsWebHook(data: String) {
        val eventData = "event: receiverSms\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    /**
     * Same frame layout as the others; only the event name changes, and that name is what a client
     * listens for.
     */
    fun sensStatusSmsWebHook(data: String) {
        val eventData = "event: sensStatusSms\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun connectionWebHook(data: String) {
        val eventData = "event: connection\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun onAnyConnectionWebHook(data: String) {
        val eventData = "event: onAnyConnection\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    fun downloadDataPackageStatusWebHook(data: String) {
        val eventData = "event: downloadDataPackageStatus\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    fun downloadDataPackageProgressWebHook(data: String) {
        val eventData = "event: downloadDataPackageProgress\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun statusMoveOperationWebHook(data: String) {
        val eventData = "event: statusMoveOperation\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun resultFileOperationWebHook(data: String) {
        val eventData = "event: resultFileOperation\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    @Throws(IOException::class)
    fun pressOnBackButtonWebHook(data: String) {
        val eventData = "event: pressOnBackButton\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    fun resultImportFileWebHook(data: String) {
        val eventData = "event: resultImportFile\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    fun resultDownloadIntoMapWebHook(data: String) {
        val eventData = "event: resultDownloadIntoMap\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }

    fun downloadFilesStatusWebHook(data: String) {
        // Differs from downloadDataPackageStatus only by its event name, so a client must listen
        // for each name separately.
        val eventData = "event: downloadFilesStatus\ndata:$data\n\n"
        val byteArray = eventData.toByteArray(charset = Charsets.UTF_8)
        customInputStream.write(byteArray)
    }
}
