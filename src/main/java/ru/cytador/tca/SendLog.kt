/*
 * Shows a crash report passed in by intent and lets the user share it. onCreate reads the crash
 * text from an extra and sets up a window that has no title and does not close on an outside
 * touch. It also wires two buttons that each open a share chooser: one sends the output of
 * SystemLog.sendReport(), the other sends the raw crash text between markers. onResume displays
 * the same crash text gzip-compressed and rendered as hex, 32 characters per line.
 */
package ru.cytador.tca

import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import ru.cytador.tca.databinding.ActivitySendLogBinding
import ru.cytador.tca.util.SystemLog

class SendLog: AppCompatActivity() {

    private lateinit var binding: ActivitySendLogBinding

    /**
     * Stays as the default when the activity starts without the crash extra.
     */
    private var thrownexception: String = "No error (?)"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("ru.cytador.tca.thrownexception")) {
            // The key matches the one TcaApp.handleUncaughtException uses when it starts this
            // activity.
            thrownexception = intent.extras!!["ru.cytador.tca.thrownexception"] as String
        }

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setFinishOnTouchOutside(false)

        // binding must be set here because onResume, which runs after onCreate, reads
        // binding.errorMessage.
        binding = ActivitySendLogBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.sendReport.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, SystemLog.sendReport())
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sendIntent, null))
        }

        binding.send.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "---- BEGIN CRASH ----\n" + thrownexception + "---- END CRASH ----")
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sendIntent, null))
        }

    }

    /**
     * Closing the gzip stream writes its trailer, so bos is read only after that close. The
     * buffer's initial size is the string length, and it grows as needed.
     */
    private fun compress(data: String): ByteArray {
        val bos = ByteArrayOutputStream(data.length)
        val gzip = GZIPOutputStream(bos)
        gzip.write(data.toByteArray())
        gzip.close()
        val compressed = bos.toByteArray()
        bos.close()
        return compressed
    }

    /**
     * Turns each byte into two uppercase hex digits. The mask drops sign extension, so byte -1
     * becomes 255, giving "FF", and byte 0x1F gives "1F".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for ((index, value) in bytes.withIndex()) {
            val v = value.toInt() and 0xFF
            hexChars[index * 2] = hexArray[v ushr 4]
            hexChars[index * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Splits the hex text into lines of 32 characters, which is 16 bytes each. The last line may
     * be shorter, every line ends with a newline, and an empty array gives "".
     */
    private fun toHexText(ba: ByteArray): String {
        val sb = StringBuilder()
        for (c in bytesToHex(ba).toList().chunked(32)) {
            for (x in c) sb.append(x)
            sb.append("\n")
        }
        return sb.toString()
    }

    override fun onResume() {
        super.onResume()
        // This is rebuilt on every resume from the stored crash text.
        binding.errorMessage.text = "---- BEGIN CRASH ----\n" + toHexText(
            compress(
                thrownexception
            )
        ) + "\n---- END CRASH ----"
    }
}
