/*
 * Wraps a JSON HTTP API under /api/v1. conn builds each connection, call sends an optional JSON
 * body, and read returns the body or throws ApiError on a non-2xx status. login, folder and names
 * parse the JSON replies. upload opens a session, sends server-sized parts read from one stream,
 * then completes the session.
 */
package ru.brinerix.app

import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

const val SERVER = "https://storage.example"

/**
 * API сервера. Файлы уходят напрямую из InputStream частями — без чтения всего файла
 * в память.
 */
class Api(private val token: String?) {

    /**
     * Timeouts are in milliseconds: 20 s to connect and 120 s per read; the bearer header is set
     * only when a token exists.
     */
    private fun conn(method: String, path: String): HttpURLConnection {
        val c = URL("$SERVER/api/v1$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 20_000
        c.readTimeout = 120_000
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    private fun read(c: HttpURLConnection): String {
        val code = c.responseCode
        // A failed response is read from errorStream, which may be null; that gives an empty body.
        val body = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText() ?: ""
        if (code !in 200..299) {
            // A body that isn't JSON, or has no detail, falls back to "Ошибка <code>", e.g.
            // "Ошибка 500".
            val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
            throw ApiError(code, if (detail.isNullOrBlank()) "Ошибка $code" else detail)
        }
        return body
    }

    fun call(method: String, path: String, body: JSONObject? = null): String {
        val c = conn(method, path)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return read(c)
    }

    fun login(email: String, password: String, code: String?, name: String): JSONObject {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("name", name)
            .put("platform", "android")
        // totp is sent only for a non-blank code, so null and "" both mean none.
        if (!code.isNullOrBlank()) body.put("totp", code)
        return JSONObject(call("POST", "/devices/login", body))
    }

    fun folder(name: String, parentId: Long?): Long {
        val body = JSONObject()
            .put("name", name)
            .put("exist_ok", true)
            .put("parent_id", parentId ?: JSONObject.NULL)
        return JSONObject(call("POST", "/folders", body)).getLong("id")
    }

    /** Имена файлов, уже лежащих в папке. */
    fun names(folderId: Long): Set<String> {
        val list = JSONObject(call("GET", "/folders/$folderId")).getJSONArray("items")
        return (0 until list.length()).map { list.getJSONObject(it).getString("name") }.toSet()
    }

    fun upload(folderId: Long, name: String, size: Long, input: () -> InputStream) {
        val start = JSONObject(call("POST", "/uploads", JSONObject()
            .put("name", name)
            .put("size", size)
            .put("parent_id", folderId)
            .put("if_absent", true)))
        val id = start.getString("id")
        // The server sets part size and count; part_bytes is narrowed to Int to size the buffer.
        val part = start.getLong("part_bytes").toInt()
        val parts = start.getInt("parts")
        try {
            input().use { stream ->
                val buf = ByteArray(part)
                for (p in 0 until parts) {
                    var got = 0
                    // Fills the buffer unless the stream ends: with part 100 and 250 bytes over 3
                    // parts, got is 100, 100, then 50.
                    while (got < part) {
                        val n = stream.read(buf, got, part - got)
                        if (n < 0) break
                        got += n
                    }
                    val c = conn("PUT", "/uploads/$id/parts/$p")
                    c.doOutput = true
                    // Exactly got bytes are streamed, without buffering the body again.
                    c.setFixedLengthStreamingMode(got)
                    c.setRequestProperty("Content-Type", "application/octet-stream")
                    c.outputStream.use { it.write(buf, 0, got) }
                    // The result is unused; the call only checks the status, and a failure throws
                    // ApiError, an IOException.
                    read(c)
                }
            }
            call("POST", "/uploads/$id/complete")
        } catch (e: IOException) {
            // Best-effort abort: its own failure is dropped so the first error is rethrown.
            runCatching { call("DELETE", "/uploads/$id") }
            throw e
        }
    }
}
