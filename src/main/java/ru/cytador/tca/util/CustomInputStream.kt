/*
 * A ring buffer guarded by one lock. write copies bytes in after head+size, and read takes them
 * out from head. Readers wait on the lock; write and close wake them with notifyAll. A frame that
 * doesn't fit throws at once instead of waiting, so a frame is never split.
 */
package ru.cytador.tca.util

import java.io.IOException
import java.io.InputStream

/**
 * A bounded in-memory pipe: the app writes whole frames, the WebView reads them as they come.
 * read blocks until some bytes are there and returns -1 only after close.
 */
class CustomInputStream(private val capacity: Int) : InputStream() {
    private val buffer = ByteArray(capacity)
    private val lock = Object()
    private var head = 0
    private var size = 0
    private var closed = false

    @Throws(IOException::class)
    fun write(bytes: ByteArray) = synchronized(lock) {
        if (closed) throw IOException("stream closed")
        // The whole frame must fit in the free space. Example: capacity 8 with 5 bytes held
        // rejects a 4-byte frame, and none of it is written.
        if (bytes.size > capacity - size) throw IOException("stream full")
        for (byte in bytes) {
            // Wraps around: with head 6, size 1 and capacity 8, the next byte goes to index 7,
            // then to 0.
            buffer[(head + size) % capacity] = byte
            size++
        }
        lock.notifyAll()
    }

    override fun read(): Int {
        val one = ByteArray(1)
        // Masked to 0..255, so a 0xFF byte returns 255 rather than -1, which would read as end of
        // stream.
        return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        // A zero-length read returns at once, as InputStream requires, without waiting for data.
        if (len == 0) return 0
        // The loop re-checks after each wakeup, including spurious ones; close also ends the wait.
        while (size == 0 && !closed) lock.wait()
        // Reached only after close with nothing left, so buffered bytes are still read out before
        // -1.
        if (size == 0) return -1
        // Returns whatever is buffered, up to len, rather than waiting for a full len bytes.
        val count = minOf(len, size)
        for (i in 0 until count) {
            b[off + i] = buffer[head]
            head = (head + 1) % capacity
        }
        size -= count
        count
    }

    override fun available(): Int = synchronized(lock) { size }

    override fun close() = synchronized(lock) {
        // Wakes blocked readers so they drain what is left and then get -1; any later write
        // throws.
        closed = true
        lock.notifyAll()
    }
}
