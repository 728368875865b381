/*
 * Keeps a first-in, first-out queue of output streams, each stamped with the time it was added.
 * addImport appends to the tail and getImport takes from the head. A coroutine, started in the
 * given lifecycle scope when the instance is built, periodically discards stale entries. stop
 * cancels that coroutine and empties the queue.
 */
package ru.cytador.tca.data

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.MutableLiveData
import java.io.OutputStream
import java.util.Date
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QueueImport(private val lifecycleCoroutineScope: LifecycleCoroutineScope) {
    private val queuesImport by lazy { MutableLiveData<LinkedList<RequestImportData>>(LinkedList()) }
    /**
     * 1000 * 60 * 3 = 180000 milliseconds, three minutes, compared with entry age taken from
     * Date().time.
     */
    private val CLOSE_TIME_LIMIT = 1000 * 60 * 3

    fun addImport(outputStream: OutputStream) {
        queuesImport.value?.add(RequestImportData(outputStream, Date().time))
    }

    fun getImport(): OutputStream? {
        // On an empty LinkedList this getter throws NoSuchElementException, so a stream must be
        // queued before calling.
        val first = queuesImport.value?.first
        queuesImport.value?.removeFirst()
        return first?.outputStream
    }

    // Periodically drops queued requests older than CLOSE_TIME_LIMIT
    private val job: Job = lifecycleCoroutineScope.launch(Dispatchers.IO) {
        delay(1000L)
        while (true) {
            if (queuesImport.value!!.size > 0){
                var i = 0
                while (i < queuesImport.value!!.size){
                    if (Date().time - queuesImport.value!![i].date > CLOSE_TIME_LIMIT){
                        queuesImport.value!!.remove(queuesImport.value!![i])
                    }
                    i++
                }
            }
            // The first scan runs one second after start and later scans every 30 seconds, so an
            // entry can outlive the limit by up to about 30 seconds.
            delay(30000L)
        }
    }

    fun stop(){
        job.cancel()
        queuesImport.value?.clear()
    }
}
