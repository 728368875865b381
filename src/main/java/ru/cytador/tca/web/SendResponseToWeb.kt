package ru.cytador.tca.web

import java.io.OutputStream
import kotlinx.coroutines.delay

suspend fun sendResponseToWeb(outputStream: OutputStream, data: String) {
    // Небольшая пауза перед отправкой ответа в веб
    delay(300)
    // Sent as UTF-8 bytes.
    outputStream.write(data.toByteArray())
    outputStream.flush()
    // Closes the stream; it cannot be reused.
    outputStream.close()
}
