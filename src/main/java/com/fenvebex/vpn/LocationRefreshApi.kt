/*
 * Sends a location-refresh report as JSON, with the access code in a header. Only poll reports
 * read back an operation id. A non-2xx status raises IOException, and the connection is
 * disconnected on every path. The single-thread executor is exposed so callers can queue posts,
 * but post itself runs on the calling thread.
 */
package com.fenvebex.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

object LocationRefreshApi {
    private const val Endpoint = "https://edge.service.example/api/client/location-refresh"
    val executor: Executor = Executors.newSingleThreadExecutor()
    fun post(code: String, report: LocationRefreshReport): String? {
        val body = report.json().toString().toByteArray(Charsets.UTF_8)
        val connection = URL(Endpoint).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 3_000
            connection.readTimeout = 4_000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Aegis-Access-Code", code)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // Redirects are not followed, so a 3xx status also fails here.
            if (connection.responseCode !in 200..299) throw IOException("status")
            // Non-poll phases need only the status code, and their body is never read.
            if (report.phase != "poll") return null
            // A missing operation_id becomes an empty string, which fails validId and yields null.
            // Body text that is not valid JSON throws instead.
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                // Bodies of 4097 chars or more are rejected.
                val buffer = CharArray(4097)
                var read = 0
                while (read < buffer.size) {
                    val count = reader.read(buffer, read, buffer.size - read)
                    if (count < 0) break
                    read += count
                }
                // Filling every slot signals an oversize body without reading further.
                if (read == buffer.size) throw IOException("size")
                String(buffer, 0, read)
            }).optString("operation_id").takeIf { LocationRefreshReport.validId(it) }
        } finally {
            connection.disconnect()
        }
    }
}
