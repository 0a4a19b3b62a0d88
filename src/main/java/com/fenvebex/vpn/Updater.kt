/*
 * Checks a list of base servers for a newer build, downloads the announced APK with resume
 * support, verifies it and hands it to the system installer. check() walks BootstrapClient.BASES
 * and turns the first usable 200 response into an UpdateInfo through manifest(). download() goes
 * through downloadTo(), which holds an in-process lock and a file lock around transferLocked().
 * transferLocked() either reuses an already verified .apk or resumes a .part file through up to
 * three transferAttempt() calls, then hashes, verifies and renames it. All download state lives in
 * files named by a prefix derived from the update, and the time budgets are mutable fields shared
 * by every call.
 */
package com.fenvebex.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

object Updater {
    /**
     * Built by manifest(); sha256 is the expected SHA-256 of the APK as 64 hex characters, and
     * version must be three dot-separated numbers, which downloadTo checks again before using it.
     */
    data class UpdateInfo(val version: String, val notes: String, val url: String, val sha256: String)

    /**
     * Saved next to the .part file so a later attempt can resume; total -1 means the full size is
     * unknown, and an empty etag means no If-Range header is sent.
     */
    private data class PartialMetadata(val total: Long = -1, val etag: String = "")

    /**
     * Extends IllegalStateException rather than IOException, so transferLocked deletes the partial
     * files instead of keeping them for a resume.
     */
    private class ProtocolFailure : IllegalStateException(
        "Сервер вернул некорректный файл обновления. Попробуйте позже."
    )
    /**
     * An IOException, so a 502/503/504 during download counts as a retryable failure and the .part
     * file is kept.
     */
    private class GatewayFailure : IOException("update_gateway_unavailable")

    /**
     * Upper bound of 200 MiB (209,715,200 bytes) for the APK, for the .part file and for any
     * announced total.
     */
    private const val MAX_APK = 200L * 1024 * 1024
    /**
     * Passed to RequestDeadline for the whole check(), i.e. 45 seconds across all bases.
     */
    internal var manifestBudgetMillis = 45_000L
    /**
     * Overall download budget of two hours, passed with the idle value to DownloadDeadline.
     */
    internal var downloadBudgetMillis = 2L * 60 * 60 * 1000
    /**
     * Passed as DownloadDeadline's second argument, next to the two-hour overall budget.
     */
    internal var downloadIdleMillis = 90_000L
    /**
     * Used with tryLock in downloadTo, so a second concurrent download fails at once instead of
     * waiting.
     */
    private val downloadLock = ReentrantLock()

    /**
     * Rejects any non-https scheme, URLs carrying user info and blank hosts with
     * IllegalStateException; malformed syntax fails earlier in the URL constructor with
     * MalformedURLException, which is an IOException.
     */
    private fun https(value: String): URL {
        val url = URL(value)
        if (url.protocol != "https" || url.userInfo != null || url.host.isNullOrBlank())
            throw IllegalStateException("invalid_update_url")
        return url
    }

    /**
     * Manifest requests hand each connection to deadline.track together with the value 30_000.
     */
    private fun open(value: String, deadline: RequestDeadline): HttpURLConnection =
        open(value, { deadline.track(it, 30_000) }, deadline::release)

    private fun open(value: String, deadline: DownloadDeadline, headers: Map<String, String>): HttpURLConnection =
        open(value, deadline::track, deadline::release, headers)

    /**
     * Follows redirects by hand so every Location passes through https() again. At most six
     * connections are opened: the first one plus five redirects.
     */
    private fun open(
        value: String,
        track: (HttpURLConnection) -> Unit,
        release: (HttpURLConnection) -> Unit,
        headers: Map<String, String> = emptyMap(),
    ): HttpURLConnection {
        var url = https(value)
        repeat(6) { hop ->
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Automatic redirects are switched off so that no hop can skip the https() check.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "Aegis-Android")
                headers.forEach { (name, headerValue) -> setRequestProperty(name, headerValue) }
            }
            try {
                track(connection)
                // Any non-redirect status, including error codes, is returned unreleased, and the
                // caller must release it.
                if (connection.responseCode !in listOf(301, 302, 303, 307, 308)) return connection
                val location = connection.getHeaderField("Location")
                    ?: throw IllegalStateException("invalid_update_redirect")
                // On the sixth connection (hop 5), a further redirect throws instead of opening a
                // seventh.
                if (hop >= 5) throw IllegalStateException("too_many_update_redirects")
                url = https(URL(url, location).toString())
                release(connection)
            } catch (error: Exception) {
                // Any failure releases the connection before propagating, so only a returned
                // connection stays open.
                release(connection)
                throw error
            }
        }
        // Only reachable if the loop ends without returning, but hop 5 always returns or throws
        // first.
        throw IllegalStateException("too_many_update_redirects")
    }

    /**
     * Returns null when there is no update, when every base fails, or on any exception, so callers
     * only ever see a parsed UpdateInfo or null.
     */
    fun check(currentVersion: String): UpdateInfo? {
        return try {
            RequestDeadline(manifestBudgetMillis).use { deadline ->
                BootstrapClient.BASES.forEach { base ->
                    deadline.ensureActive()
                    val conn = try {
                        open("$base/api/v1/update/android/arm64/$currentVersion", deadline)
                    } catch (_: IOException) {
                        return@forEach
                    }
                    try {
                        // 204 means the server reports nothing newer, so the search stops without
                        // asking the other bases.
                        when (conn.responseCode) { 200 -> return manifest(conn, deadline); 204 -> return null }
                        // Only gateway errors move on to the next base; any other status, e.g.
                        // 404, ends the search with null.
                        if (conn.responseCode !in listOf(502, 503, 504)) return null
                    } catch (_: IOException) {
                        // Сбой одного узла — переходим к следующему.
                    } finally {
                        // Runs on every path, including the returns inside the when.
                        deadline.release(conn)
                    }
                }
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads at most 64 KiB of characters, then checks the byte length and the field formats before
     * building UpdateInfo.
     */
    private fun manifest(conn: HttpURLConnection, deadline: RequestDeadline): UpdateInfo {
        val body = conn.inputStream.bufferedReader().use { reader ->
            val buffer = CharArray(64 * 1024 + 1)
            var used = 0
            while (used < buffer.size) {
                // Checked on both sides of the blocking read, so a slow stream cannot outlast the
                // manifest budget.
                deadline.ensureActive()
                val read = reader.read(buffer, used, buffer.size - used)
                deadline.ensureActive()
                if (read < 0) break
                used += read
            }
            if (used > 64 * 1024) throw IllegalStateException("update_manifest_too_large")
            String(buffer, 0, used)
        }
        val whole = conn.contentLengthLong
        // Compares UTF-8 bytes, not characters, against Content-Length; a missing length (-1)
        // skips the check, and a truncated body raises IOException.
        if (whole >= 0 && body.toByteArray(Charsets.UTF_8).size.toLong() != whole)
            throw IOException("incomplete_update_manifest")
        val j = JSONObject(body)
        val version = j.getString("version")
        val url = j.getString("url")
        // Lowercased so the hash compares equal to the lowercase hex that hex() produces.
        val sha256 = j.getString("sha256").lowercase()
        // Example: "1.4.10" passes; "1.4" or "v1.4.10" is rejected.
        if (!Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(version) ||
            !Regex("[a-f0-9]{64}").matches(sha256)) {
            throw IllegalStateException("invalid_update_manifest")
        }
        // Only validates; the URL string is stored and checked again in downloadTo.
        https(url)
        return UpdateInfo(version, j.optString("notes"), url, sha256)
    }

    /**
     * Formats each byte as two lowercase hex digits, e.g. -1 becomes "ff", so a 32-byte digest
     * yields 64 characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Maps every signing certificate to the SHA-256 hex of its encoding; if the platform returns
     * no signers, the result is an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val values = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return values?.mapTo(mutableSetOf()) {
            hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        } ?: emptySet()
    }

    /**
     * Accepts the archive only if it parses, has this app's package name, carries the manifest's
     * versionName, has a strictly higher version code and is signed by exactly the same
     * certificate set.
     */
    private fun verifyArchive(ctx: Context, apk: File, update: UpdateInfo) {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val candidate = ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IllegalStateException("invalid_update_apk")
        // Reads the installed app with the same flags, so both signer sets come from the same API
        // level.
        val current = ctx.packageManager.getPackageInfo(ctx.packageName, flags)
        if (candidate.packageName != ctx.packageName ||
            candidate.versionName != update.version) {
            throw IllegalStateException("update_identity_mismatch")
        }
        @Suppress("DEPRECATION")
        val candidateCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            candidate.longVersionCode
        } else {
            candidate.versionCode.toLong()
        }
        @Suppress("DEPRECATION")
        val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current.longVersionCode
        } else {
            current.versionCode.toLong()
        }
        // Example: installed code 41 with candidate 41 is rejected; 42 passes.
        if (candidateCode <= currentCode) throw IllegalStateException("update_is_not_newer")
        val trusted = signers(current)
        // An empty installed set fails outright, since two empty sets would otherwise compare
        // equal.
        if (trusted.isEmpty() || signers(candidate) != trusted)
            throw IllegalStateException("update_signer_mismatch")
    }

    /**
     * Stores files under cacheDir/updates and uses verifyArchive as the post-download check.
     */
    fun download(ctx: Context, update: UpdateInfo, onProgress: (Int) -> Unit): File =
        downloadTo(File(ctx.cacheDir, "updates"), update, onProgress) { verifyArchive(ctx, it, update) }

    /**
     * Validates the inputs before touching disk, then holds both the in-process lock and an OS
     * file lock on download.lock while transferring. The hash check here also accepts uppercase
     * hex, because the file prefix lowercases it.
     */
    internal fun downloadTo(
        dir: File,
        update: UpdateInfo,
        onProgress: (Int) -> Unit,
        verify: (File) -> Unit,
    ): File {
        if (!downloadLock.tryLock()) throw IllegalStateException("Обновление уже скачивается. Дождитесь завершения.")
        try {
            if (!Regex("[a-fA-F0-9]{64}").matches(update.sha256))
                throw IllegalStateException("invalid_update_hash")
            if (!Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(update.version))
                throw IllegalStateException("invalid_update_version")
            https(update.url)
            if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("update_storage_unavailable")
            // Append mode keeps opening the lock file from truncating it; tryLock returns null
            // when another process holds the lock.
            return FileOutputStream(File(dir, "download.lock"), true).channel.use { channel ->
                (channel.tryLock() ?: throw IllegalStateException("Обновление уже скачивается. Дождитесь завершения.")).use {
                    transferLocked(dir, update, onProgress, verify)
                }
            }
        } finally {
            // Only reached after tryLock succeeded, so the unlock always matches a held lock.
            downloadLock.unlock()
        }
    }

    private fun transferLocked(
        dir: File,
        update: UpdateInfo,
        onProgress: (Int) -> Unit,
        verify: (File) -> Unit,
    ): File {
        // The same version and hash, in any case, always map to the same file names, which is what
        // lets an interrupted download resume on a later call.
        val prefix = "aegis-v2-" + hex(
            MessageDigest.getInstance("SHA-256")
                .digest("${update.version}|${update.sha256.lowercase()}".toByteArray())
        )
        // Runs before this update's own files are touched; the current prefix is never pruned.
        pruneCache(dir, prefix)
        val part = File(dir, "$prefix.part")
        val metadataFile = File(dir, "$prefix.json")
        val output = File(dir, "$prefix.apk")
        try {
            // A finished .apk is reused only if its size is in range, its hash matches and verify
            // passes; a size or hash mismatch deletes it and downloads again.
            if (output.isFile) {
                val actual = if (output.length() in 1..MAX_APK) {
                    try {
                        fileHash(output, null)
                    } catch (error: IOException) {
                        throw IllegalStateException("Не удалось проверить файл обновления. Скачайте его заново.", error)
                    }
                } else {
                    ""
                }
                if (output.length() in 1..MAX_APK && actual.equals(update.sha256, true)) {
                    try {
                        verify(output)
                    } catch (error: Exception) {
                        throw IllegalStateException("Файл обновления не прошёл проверку приложения и подписи. Скачайте его заново.", error)
                    }
                    onProgress(100)
                    return output
                }
                output.delete()
            }
            // An oversized leftover .part raises ProtocolFailure, which the generic catch turns
            // into a full discard.
            if (part.length() > MAX_APK) throw ProtocolFailure()
            DownloadDeadline(downloadBudgetMillis, downloadIdleMillis).use { deadline ->
                var attempt = 0
                var retryCause: IOException? = null
                // Retries only IOExceptions, including GatewayFailure and read timeouts; each
                // attempt resumes from the current .part length. Any other exception leaves at
                // once, and the third IOException is rethrown.
                while (attempt < 3) {
                    deadline.ensureActive()
                    try {
                        transferAttempt(part, metadataFile, update, deadline, onProgress)
                        break
                    } catch (error: IOException) {
                        retryCause = error
                    }
                    deadline.ensureActive()
                    attempt++
                    if (attempt == 3) throw retryCause!!
                }
                deadline.ensureActive()
                val verified = try {
                    fileHash(part, deadline)
                } catch (error: IOException) {
                    // A timeout stays an IOException so the handler below keeps the progress;
                    // other read errors become IllegalStateException and discard the files.
                    if (error is SocketTimeoutException) throw error
                    throw IllegalStateException("Не удалось проверить файл обновления. Скачайте его заново.", error)
                }
                // The hash is compared case-insensitively because update.sha256 may be uppercase
                // here.
                if (part.length() !in 1..MAX_APK || !verified.equals(update.sha256, true)) {
                    throw IllegalStateException("Файл обновления не прошёл проверку целостности. Скачайте его заново.")
                }
                try {
                    verify(part)
                } catch (error: Exception) {
                    throw IllegalStateException("Файл обновления не прошёл проверку приложения и подписи. Скачайте его заново.", error)
                }
                deadline.ensureActive()
            }
            // The .part file becomes the .apk only after hashing and verify, so an .apk name on
            // disk always passed them once.
            if (!part.renameTo(output)) throw IllegalStateException("update_storage_unavailable")
            metadataFile.delete()
            onProgress(100)
            return output
        } catch (error: IOException) {
            // An IOException keeps a nonempty .part and its metadata for the next call; an empty
            // one is removed, and the message depends on which case applies.
            if (part.length() == 0L) {
                part.delete()
                metadataFile.delete()
            }
            val message = if (part.length() > 0) {
                "Загрузка прервалась. Прогресс сохранён — нажмите «Обновить», чтобы продолжить."
            } else {
                "Не удалось скачать обновление. Проверьте подключение и попробуйте снова."
            }
            throw IOException(message, error)
        } catch (error: Exception) {
            // Any non-IO failure, such as a protocol, hash or signature error, removes the .part,
            // the metadata and the .apk.
            discardPartial(part, metadataFile, output)
            throw error
        }
    }

    private fun discardPartial(part: File, metadataFile: File, output: File) {
        part.delete(); metadataFile.delete(); output.delete()
    }

    /**
     * Asks for the bytes after the current .part length, with If-Range carrying the saved ETag, so
     * the server can send the full file if it changed.
     */
    private fun transferAttempt(
        part: File,
        metadataFile: File,
        update: UpdateInfo,
        deadline: DownloadDeadline,
        onProgress: (Int) -> Unit,
    ) {
        val offset = part.length()
        val metadata = readMetadata(metadataFile)
        // Identity encoding keeps the byte offsets in Content-Range equal to the offsets in the
        // stored file.
        val headers = mutableMapOf("Accept-Encoding" to "identity")
        if (offset > 0) {
            headers["Range"] = "bytes=$offset-"
            if (metadata.etag.isNotEmpty()) headers["If-Range"] = metadata.etag
        }
        val conn = open(update.url, deadline, headers)
        try {
            if (conn.responseCode in listOf(502, 503, 504)) throw GatewayFailure()
            if (conn.responseCode == 416) {
                val total = Regex("bytes \\*/([0-9]+)").matchEntire(conn.getHeaderField("Content-Range").orEmpty())
                    ?.groupValues?.get(1)?.toLongOrNull()
                if (offset > 0 && total == offset && offset <= MAX_APK) return else throw ProtocolFailure()
            }
            if (conn.responseCode !in listOf(200, 206)) throw IllegalStateException("Сервер обновлений недоступен (${conn.responseCode}). Попробуйте позже.")
            // Any content encoding other than identity is rejected, because the stored bytes must
            // be the raw APK.
            if (conn.getHeaderField("Content-Encoding").orEmpty().let { it.isNotBlank() && !it.equals("identity", true) }) throw ProtocolFailure()

            // Starts as this response's length; for 206 it is replaced by the full file size.
            var expected = contentLength(conn)
            var cursor = 0L
            // Сколько байт должно прийти в этом ответе.
            val remaining: Long
            if (conn.responseCode == 206) {
                val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(conn.getHeaderField("Content-Range").orEmpty()) ?: throw ProtocolFailure()
                val first = match.groupValues[1].toLongOrNull() ?: throw ProtocolFailure()
                val last = match.groupValues[2].toLongOrNull() ?: throw ProtocolFailure()
                val total = match.groupValues[3].toLongOrNull() ?: throw ProtocolFailure()
                // Example: offset 1000 and "bytes 1000-4999/5000" give cursor 1000, remaining 4000
                // and expected 5000; a different start or a total that disagrees with the saved
                // metadata fails.
                if (first != offset || last < first || last >= total ||
                    total > MAX_APK || total <= 0 ||
                    (metadata.total > 0 && metadata.total != total)) throw ProtocolFailure()
                cursor = first
                remaining = last - first + 1
                if (expected >= 0 && expected != remaining) throw ProtocolFailure()
                expected = total
            } else {
                // A 200 restarts at zero; an unknown length (-1) is allowed and sets remaining to
                // -1, which turns off the per-response size check.
                if (expected == 0L || expected > MAX_APK) throw ProtocolFailure()
                remaining = expected
            }
            val etag =
                conn.getHeaderField("ETag").orEmpty().takeIf {
                    it.length in 2..256 && it.startsWith('"') && it.endsWith('"') &&
                        it.all { ch -> ch.code >= 0x20 && ch.code != 0x7f }
                }
            // A response starting at zero (a plain 200, or a resume refused through If-Range)
            // truncates the old partial data first.
            if (cursor == 0L) try {
                RandomAccessFile(part, "rw").use { it.setLength(0) }
            } catch (error: IOException) {
                throw IllegalStateException("Не удалось сохранить обновление. Проверьте свободное место.", error)
            }
            // Written before the body so that an interruption mid-stream still leaves the total
            // and ETag needed to resume.
            writeMetadata(metadataFile, PartialMetadata(expected, etag.orEmpty()))
            conn.inputStream.use { stream ->
                RandomAccessFile(part, "rw").use { output ->
                    output.seek(cursor)
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L; var lastPercent = -1
                    while (true) {
                        deadline.ensureActive()
                        val read = stream.read(buffer)
                        deadline.ensureActive()
                        if (read < 0) break
                        if (read == 0) continue
                        deadline.receivedBytes()
                        cursor += read
                        // cursor is the absolute file position and written counts only this
                        // response; either limit being exceeded is a protocol error rather than a
                        // retry.
                        if (cursor > MAX_APK || (remaining >= 0 && written + read > remaining)) throw ProtocolFailure()
                        try { output.write(buffer, 0, read) } catch (error: IOException) {
                            throw IllegalStateException("Не удалось сохранить обновление. Проверьте свободное место.", error)
                        }
                        written += read
                        if (expected > 0) {
                            // Percent of the whole file, capped at 99 so that 100 is reported only
                            // after verification; e.g. cursor 2500 of 5000 gives 50.
                            val percent = (cursor * 100 / expected).toInt().coerceIn(0, 99)
                            if (percent != lastPercent) { lastPercent = percent; onProgress(percent) }
                        }
                    }
                    // A short or mismatched stream raises IOException, so the retry loop resumes
                    // from what was written.
                    if (cursor == 0L || (remaining >= 0 && written != remaining) || (expected >= 0 && cursor != expected)) {
                        throw IOException("incomplete_update_download")
                    }
                }
            }
        } finally {
            deadline.release(conn)
        }
    }

    /**
     * A missing header falls back to contentLengthLong (-1 when unknown); a non-numeric or
     * negative value raises ProtocolFailure.
     */
    private fun contentLength(conn: HttpURLConnection): Long {
        val raw = conn.getHeaderField("Content-Length") ?: return conn.contentLengthLong
        return raw.toLongOrNull()?.takeIf { it >= 0 } ?: throw ProtocolFailure()
    }

    /**
     * A missing, larger than 4096 bytes or unparseable file, and any error, yields the defaults,
     * which makes the next attempt skip If-Range and accept any total.
     */
    private fun readMetadata(file: File): PartialMetadata = try {
        if (!file.isFile || file.length() > 4096) PartialMetadata() else {
            val j = JSONObject(file.readText())
            val etag = j.optString("etag")
            PartialMetadata(
                j.optLong("total", -1),
                etag.takeIf { it.length in 2..256 && it.startsWith('"') && it.endsWith('"') && it.all { ch -> ch.code >= 0x20 && ch.code != 0x7f } }.orEmpty()
            )
        }
    } catch (_: Exception) { PartialMetadata() }

    private fun writeMetadata(file: File, value: PartialMetadata) {
        val text = JSONObject().put("total", value.total).put("etag", value.etag).toString()
        // A write failure becomes IllegalStateException, which discards the partial download
        // rather than resuming it.
        try { file.writeText(text) } catch (error: IOException) {
            throw IllegalStateException("Не удалось сохранить обновление. Проверьте свободное место.", error)
        }
    }

    /**
     * A null deadline, used for the cached .apk, hashes without any time budget.
     */
    private fun fileHash(file: File, deadline: DownloadDeadline?): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                deadline?.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) md.update(buffer, 0, read)
            }
        }
        return hex(md.digest())
    }

    private fun pruneCache(dir: File, current: String) {
        // Groups the .part, .json and .apk files by prefix, leaves out the current one, keeps the
        // most recently modified other group and deletes the rest; e.g. groups A (newest), B and C
        // leave only A.
        val groups = (dir.listFiles() ?: emptyArray())
            .filter { it.name.matches(Regex("aegis-v2-[a-f0-9]{64}\\.(part|json|apk)")) }
            .groupBy { it.name.substringBeforeLast('.') }
            .filterKeys { it != current }
            .values
            .sortedByDescending { group -> group.maxOf { it.lastModified() } }
        groups.drop(1).flatten().forEach {
            // A file that cannot be deleted stops the download with IllegalStateException.
            if (!it.delete()) throw IllegalStateException("update_storage_unavailable")
        }
    }

    /** Установка APK через системный установщик. */
    fun install(ctx: Context, apk: File) {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-activity context, and the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}
