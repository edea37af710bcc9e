/*
 * Downloads a file over HTTP with OkHttp into a destination, resuming a partial file through a
 * Range request when the server answers 206. It checks the result against an optional expected
 * size and SHA-256 via AppUpdatePolicy. Any failed check, bad status or empty body deletes the
 * destination and throws IllegalStateException, so a file left in place has passed whichever
 * checks were requested.
 */
package com.sysalix.app.update

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import okhttp3.OkHttpClient
import okhttp3.Request

class ApkDownloader(private val client: OkHttpClient) {
    @Throws(IOException::class)
    fun download(
        url: String,
        destination: File,
        expectedSize: Long?,
        alreadyVerifiedSha256: String? = null,
        expectedSha256: String? = null,
    ): File {
        destination.parentFile?.mkdirs()
        // Skips the network when a caller-supplied hash already matched the expected one and the
        // on-disk size is still accepted; the file is not rehashed in this case.
        if (destination.isFile &&
            alreadyVerifiedSha256 != null && expectedSha256 != null &&
            AppUpdatePolicy.checksumMatches(alreadyVerifiedSha256, expectedSha256) &&
            AppUpdatePolicy.fileSizeAccepted(destination.length(), expectedSize)
        ) return destination

        val existingBytes = if (destination.isFile) destination.length() else 0L
        // Resume a partial file with a Range request; otherwise start over.
        val request = Request.Builder().url(url).apply {
            // Example: 1000 bytes on disk with expectedSize 5000 sends bytes=1000-. With 5000 or
            // more bytes on disk and a known size, the file cannot be a partial, so it is deleted
            // and fetched whole.
            if (existingBytes > 0L && (expectedSize == null || existingBytes < expectedSize)) {
                header("Range", "bytes=$existingBytes-")
            } else if (existingBytes > 0L) {
                destination.delete()
            }
        }.build()

        client.newCall(request).execute().use { response ->
            if (response.code == 416) {
                // 416 means the range starts at or past the end. The existing file counts as
                // complete and is checked by size and hash.
                if (destination.isFile) {
                    // The existing file is returned only if both size and hash pass; either
                    // failure deletes it.
                    requireSize(destination, expectedSize)
                    requireChecksum(destination, expectedSha256)
                    return destination
                }
                throw IllegalStateException("empty download")
            }
            if (!response.isSuccessful && response.code != 206) {
                destination.delete()
                throw IllegalStateException("download HTTP ${response.code}")
            }
            val body = response.body ?: run {
                destination.delete()
                throw IllegalStateException("empty download")
            }
            // A plain 200 reply to a Range request carries the full body, so it is written from
            // offset zero rather than appended.
            val append = response.code == 206 && existingBytes > 0L
            if (!append && destination.exists()) destination.delete()
            RandomAccessFile(destination, "rw").use { out ->
                if (append) out.seek(existingBytes) else out.setLength(0L)
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at the end of the stream, which ends the copy.
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                    }
                }
            }
        }
        // Catches a success reply whose body contained no bytes.
        if (!destination.isFile || destination.length() <= 0L) {
            destination.delete()
            throw IllegalStateException("empty download")
        }
        requireSize(destination, expectedSize)
        requireChecksum(destination, expectedSha256)
        return destination
    }

    private fun requireSize(file: File, expectedSize: Long?) {
        if (!AppUpdatePolicy.fileSizeAccepted(file.length(), expectedSize)) {
            file.delete()
            throw IllegalStateException("file size mismatch")
        }
    }

    private fun requireChecksum(file: File, expectedSha256: String?) {
        // With no expected hash, only the size check applies.
        if (expectedSha256 == null) return
        if (!AppUpdatePolicy.checksumMatches(sha256Hex(file), expectedSha256)) {
            file.delete()
            throw IllegalStateException("checksum mismatch")
        }
    }

    companion object {
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(1024 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
