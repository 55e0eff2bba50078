/*
 * Collects standalone JVM helpers: a random session id, the current thread's description, gzip
 * decompression to bytes, ISO-8859-15 text conversion and SHA-256 hashing. Only the charset is
 * shared, cached once in a private field.
 */
package de.sellero.health.service.cardlink.sdk.platform

import io.ktor.utils.io.charsets.encodeToByteArray

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.zip.GZIPInputStream

import kotlin.text.Charsets
import kotlin.text.RegexOption

val DOT_MATCHES_ALL = RegexOption.DOT_MATCHES_ALL

/**
 * Returns a random version 4 UUID string, so ids differ from call to call with overwhelming
 * probability.
 */
fun generateSessionId(): String = UUID.randomUUID().toString()

fun currentThread() = Thread.currentThread().toString()

/**
 * Returns the fully decompressed bytes, or an empty array when an IOException occurs, for example
 * on input that is not gzip, so an empty result may also mean failure.
 */
fun ByteArray.gzipDecompressAsBytes(): ByteArray {
  val inputStream: InputStream = ByteArrayInputStream(this)
  val buffer = ByteArrayOutputStream()

  try {
    // Reads in 1024-byte chunks; the output buffer grows to the full decompressed size. The gzip
    // stream (and its inflater) is closed on a read error too.
    GZIPInputStream(inputStream, 1024).use { zin ->
      val temp = ByteArray(1024)
      var readed = zin.read(temp)
      while (readed != -1) {
        buffer.write(temp, 0, readed)
        readed = zin.read(temp)
      }
    }
    return buffer.toByteArray()
  } catch (e: IOException) {
    try {
      inputStream.close()
    } catch (ignored: IOException) {
    }
    e.printStackTrace()
  } finally {
    try {
      inputStream.close()
      buffer.close()
    } catch (ignored: Exception) {
    }
  }
  return byteArrayOf()
}

private val charset = Charset.forName("ISO-8859-15")

/**
 * ISO-8859-15 is a single-byte charset, so each byte decodes to one character.
 */
fun ByteArray.decodeIso885915(): String = String(this, 0, size, charset)

fun String.encodeIso885915(): ByteArray =
  if (charset == Charsets.UTF_8) encodeToByteArray()
  else charset.newEncoder().encodeToByteArray(this, 0, length)

/**
 * Create a SHA-256 hash
 */
@Throws(NoSuchAlgorithmException::class)
fun sha256Hash(message: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(message)
