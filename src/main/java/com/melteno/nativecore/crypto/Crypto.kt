package com.melteno.nativecore.crypto

import android.util.Base64
import android.util.Log
import com.melteno.nativecore.NativeCoreLoader
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 提供 AES 对称加解密及 Base64 转换的辅助方法。
 *
 * 默认密钥与初始向量由原生层提供。
 */
object Crypto {

    /** AES/CBC/PKCS5Padding 的标准 Transformation 名称。 */
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /** 供 [SecretKeySpec] 使用的算法名称。 */
    private const val KEY_ALGORITHM = "AES"

    /** 日志输出所用的标签。 */
    private const val TAG = "Crypto"

    init {
        NativeCoreLoader.load()
    }

    @JvmStatic
    private external fun encryptionKey(): String

    @JvmStatic
    private external fun initializationVector(): String

    /**
     * 使用 [encryptionKey] 对给定数据加密。
     *
     * @param data 需要加密的明文数据。
     * @return 成功时返回密文字节数组，失败时返回空数组。
     */
    @JvmStatic
    fun encrypt(data: ByteArray?): ByteArray {
        val keyBytes = encryptionKey().toByteArray(Charsets.UTF_8)
        val ivBytes = initializationVector().toByteArray(Charsets.UTF_8)
        return encrypt(data, keyBytes, ivBytes)
    }

    /**
     * 使用指定密钥与初始向量对数据加密。
     *
     * @param data 待加密的明文数据。
     * @param key 用于加密的 AES 密钥字节数组。
     * @param initializationVector 初始向量字节数组。
     * @return 成功时返回密文字节数组，失败时返回空数组。
     */
    @JvmStatic
    fun encrypt(data: ByteArray?, key: ByteArray?, initializationVector: ByteArray?): ByteArray {
        if (data == null || key == null || initializationVector == null) {
            return ByteArray(0)
        }
        return crypt(Cipher.ENCRYPT_MODE, data, key, initializationVector)
    }

    /**
     * 使用 [encryptionKey] 对密文解密。
     *
     * @param data 需要解密的密文数据。
     * @return 成功时返回明文字节数组，失败时返回空数组。
     */
    @JvmStatic
    fun decrypt(data: ByteArray?): ByteArray {
        val keyBytes = encryptionKey().toByteArray(Charsets.UTF_8)
        val ivBytes = initializationVector().toByteArray(Charsets.UTF_8)
        return decrypt(data, keyBytes, ivBytes)
    }

    /**
     * 使用指定密钥与初始向量对数据解密。
     *
     * @param data 待解密的密文数据。
     * @param key 用于解密的 AES 密钥字节数组。
     * @param initializationVector 初始向量字节数组。
     * @return 成功时返回明文字节数组，失败时返回空数组。
     */
    @JvmStatic
    fun decrypt(data: ByteArray?, key: ByteArray?, initializationVector: ByteArray?): ByteArray {
        if (data == null || key == null || initializationVector == null) {
            return ByteArray(0)
        }
        return crypt(Cipher.DECRYPT_MODE, data, key, initializationVector)
    }

    /**
     * 将 Base64 文本解码为原始字节。
     *
     * @param base64Text Base64 编码文本。
     * @return 解码后得到的字节数组，若解码失败则返回空数组。
     */
    @JvmStatic
    fun base64ToData(base64Text: String): ByteArray {
        return try {
            Base64.decode(base64Text, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            Log.e(TAG, "Base64 解码失败: ${error.localizedMessage}")
            ByteArray(0)
        }
    }

    /**
     * 由原生层解密给定文本。
     *
     * @param text 待解密的文本。
     * @return 解密后的文本。
     */
    @JvmStatic
    external fun decryptText(text: String): String

    /**
     * AES 加解密的公共实现。
     *
     * @param mode Cipher 工作模式。
     * @param data 输入数据。
     * @param key AES 密钥。
     * @param initializationVector AES 初始向量。
     * @return 对应的输出结果，出错时返回空数组。
     */
    private fun crypt(mode: Int, data: ByteArray, key: ByteArray, initializationVector: ByteArray): ByteArray {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val keySpec = SecretKeySpec(key, KEY_ALGORITHM)
            val ivSpec = IvParameterSpec(initializationVector)
            cipher.init(mode, keySpec, ivSpec)
            cipher.doFinal(data)
        } catch (error: Exception) {
            Log.e(TAG, "加解密执行失败: ${error.localizedMessage}")
            ByteArray(0)
        }
    }

}
