package ru.cytador.tca.util

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each map tile is encrypted on its own: its AES key is the SHA-256 of the tile's "z,x,yr" string
 * and its IV the MD5 of the same string.
 */
object Cryptography {

    fun generateKeyFromTile(seed: String): Pair<SecretKey, IvParameterSpec>? {
        val bytes = seed.toByteArray(Charsets.UTF_8)
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(bytes), "AES")
        return Pair(key, IvParameterSpec(MessageDigest.getInstance("MD5").digest(bytes)))
    }

    fun decryptFile(method: String, key: SecretKey, iv: IvParameterSpec, input: InputStream, output: OutputStream) =
        crypt(Cipher.DECRYPT_MODE, method, key, iv, input, output)

    fun encryptFile(method: String, key: SecretKey, iv: IvParameterSpec, input: InputStream, output: OutputStream) =
        crypt(Cipher.ENCRYPT_MODE, method, key, iv, input, output)

    private fun crypt(mode: Int, method: String, key: SecretKey, iv: IvParameterSpec, input: InputStream, output: OutputStream) {
        val cipher = Cipher.getInstance(method)
        cipher.init(mode, key, iv)
        CipherInputStream(input, cipher).use { it.copyTo(output) }
    }
}
