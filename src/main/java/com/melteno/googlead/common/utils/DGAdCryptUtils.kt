/*
 * Provides byte-level helpers: AES/CBC/PKCS5 encryption and decryption with a caller-supplied key
 * and IV, single-argument overloads that hand data to Crypto, repeating-key XOR, and decoding of
 * hex and Base64 text. The key-and-IV AES methods and both decoders return an empty array instead
 * of throwing on null input or failure, so callers must treat empty output as an error.
 */
package com.melteno.googlead.common.utils

import android.util.Base64
import android.util.Log

import com.melteno.nativecore.crypto.Crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DGAdCryptUtils {

    @JvmStatic
    fun aes128CBCEncrypt(data: ByteArray?, key: ByteArray?, iv: ByteArray?): ByteArray {
        // The key length picks the AES variant (16, 24 or 32 bytes), and the IV must be 16 bytes;
        // any other size makes init throw, which the catch turns into an empty array.
        if (data == null || key == null || iv == null) return ByteArray(0)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
            // PKCS5 padding yields at least one 16-byte block even for empty data, so an empty
            // result from this method always means null input or a failure.
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.e("DGAdCryptUtils", "Encryption failed: ${e.localizedMessage}")
            ByteArray(0)
        }
    }

    @JvmStatic
    fun aes128CBCEncrypt(data: ByteArray?): ByteArray? {
        return Crypto.encrypt(data)
    }

    @JvmStatic
    fun aes128CBCDecrypt(data: ByteArray?, key: ByteArray?, iv: ByteArray?): ByteArray {
        if (data == null || key == null || iv == null) return ByteArray(0)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            // A wrong key or altered ciphertext usually fails the padding check and returns empty,
            // which callers cannot tell apart from a valid empty plaintext.
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.e("DGAdCryptUtils", "Decryption failed: ${e.localizedMessage}")
            ByteArray(0)
        }
    }

    @JvmStatic
    fun aes128CBCDecrypt(data: ByteArray?): ByteArray? {
        return Crypto.decrypt(data)
    }

    // XORs the data with the UTF-8 bytes of the key, repeating the key as needed.
    @JvmStatic
    fun xordata(data: ByteArray, key: String): ByteArray {
        // Empty data or an empty key returns the same array instance. Otherwise a new copy is
        // returned.
        if (data.isEmpty()) return data
        if (key.isEmpty()) return data

        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val length = data.size
        val keyLength = keyBytes.size

        val result = data.copyOf()
        for (i in 0 until length) {
            // The i % keyLength index repeats the key, so data 41 42 with key "A" gives 00 03.
            // Applying the same key again restores the data.
            result[i] = (result[i].toInt() xor keyBytes[i % keyLength].toInt()).toByte()
        }
        return result
    }

    @JvmStatic
    fun hexStringToData(hex: String): ByteArray {
        val outputData = ArrayList<Byte>()
        var currentHex = hex
        while (currentHex.isNotEmpty()) {
            // Odd-length input parses its last digit alone, so "ABC" becomes 0xAB, 0x0C.
            val byteString = if (currentHex.length >= 2) currentHex.substring(0, 2) else currentHex
            currentHex = if (currentHex.length >= 2) currentHex.substring(2) else ""
            
            try {
                // toByte keeps the low 8 bits, so "FF" becomes -1.
                val byteValue = byteString.toLong(16).toInt()
                outputData.add(byteValue.toByte())
            } catch (e: NumberFormatException) {
                Log.e("DGAdCryptUtils", "Invalid hex string: $byteString")
                return ByteArray(0)
            }
        }
        return outputData.toByteArray()
    }

    @JvmStatic
    fun base64ToData(base64Str: String): ByteArray {
        return try {
            // Input that Base64 cannot decode raises IllegalArgumentException and becomes an empty
            // array.
            Base64.decode(base64Str, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.e("DGAdCryptUtils", "Base64 decoding failed: ${e.localizedMessage}")
            ByteArray(0)
        }
    }
}
