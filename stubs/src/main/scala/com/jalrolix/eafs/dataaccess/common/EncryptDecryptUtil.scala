package com.jalrolix.eafs.dataaccess.common

import java.io.{FileInputStream, InputStream}
import java.nio.charset.StandardCharsets

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the maker's library of this package: decrypts a file encrypted with
 * AES/ECB/PKCS5Padding (openssl enc -aes-128-ecb) under the 16-byte key given in hex by the
 * system property eafs.key.
 */
object EncryptDecryptUtil {

  def decryptFile(in: InputStream): String = try {
    val hexKey = System.getProperty("eafs.key")
    if (hexKey == null) throw new IllegalStateException("system property eafs.key is not set")
    val key = hexKey.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"))
    val data = Stream.continually(in.read()).takeWhile(_ >= 0).map(_.toByte).toArray
    new String(cipher.doFinal(data), StandardCharsets.UTF_8)
  } finally in.close()

  def decryptFile(path: String): String = decryptFile(new FileInputStream(path))
}
