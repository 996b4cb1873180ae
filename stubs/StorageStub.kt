/*
 * Stand-in for the disk's storage server (SERVER in Api.kt), for tests and tries here; the real
 * server can't be had. It serves what Api.kt calls, over TLS on 127.0.0.1:443 with the
 * certificate in stubs/storage.p12 (CN storage.example); stubs/hosts points storage.example here.
 * Sign-in is not rebuilt: one account is given at start. Folders, files and uploads are kept in
 * memory.
 */
package ru.brinerix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves each call under /api/v1/ one at a time, holding a lock on the stub, with folders, files,
 * uploads and issued tokens kept in its maps. handle answers devices/login without a token. Every
 * other call needs a Bearer token that login issued, and route then picks the answer by method and
 * path. A Fail becomes a JSON body with "detail" and the Fail's status, and a route that route
 * doesn't serve gets 404 with no body. An upload takes three steps. POST uploads sets aside
 * ceil(size / partBytes) parts, so size 10 with partBytes 4 gives 3. PUT parts/n then stores each
 * part. POST complete joins the parts, checks the total length, files the result in its folder and
 * drops the upload.
 */
class StorageStub(
    private val email: String,
    private val password: String,
    /** A one-time code the account asks for at login, or null. */
    private val totp: String? = null,
    /** Bytes the disk holds at most. */
    private val quota: Long = Long.MAX_VALUE,
    private val partBytes: Int = 4,
) : AutoCloseable {
    private class Folder(val name: String, val parent: Long?) { val files = LinkedHashMap<String, ByteArray>() }
    private class Upload(val name: String, val size: Long, val folder: Folder, val parts: Array<ByteArray?>)
    private class Fail(val status: Int, message: String) : Exception(message)

    private val tokens = HashSet<String>()
    private val folders = LinkedHashMap<Long, Folder>()
    private val uploads = HashMap<String, Upload>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/storage.p12").use { keys.load(it, "stubpass".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "stubpass".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, SecureRandom())
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/v1/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Uploads started and not yet completed or dropped. */
    val openUploads get() = uploads.size

    /** The bytes of a file on the disk, by its folder names and its own name. */
    fun file(vararg path: String): ByteArray? {
        var parent: Long? = null
        for (name in path.dropLast(1)) parent = child(parent, name) ?: return null
        return parent?.let { folders[it]!!.files[path.last()] }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1").split("/").drop(1)
        val body = ex.requestBody.readBytes()
        try {
            val answer = if (path == listOf("devices", "login")) login(JSONObject(String(body))) else {
                val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (auth !in tokens) throw Fail(401, "Войдите снова")
                route(ex.requestMethod, path, body)
            }
            if (answer != null) send(ex, 200, answer) else ex.sendResponseHeaders(404, -1)
            ex.close()
        } catch (e: Fail) {
            send(ex, e.status, JSONObject().put("detail", e.message))
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        val out = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun login(req: JSONObject): JSONObject {
        if (req.optString("email") != email || req.optString("password") != password) throw Fail(401, "Неверная почта или пароль")
        if (totp != null && !req.has("totp")) throw Fail(428, "Нужен код из приложения")
        if (totp != null && req.getString("totp") != totp) throw Fail(401, "Неверный код")
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return JSONObject().put("token", token).put("user", JSONObject().put("email", email))
    }

    /** Answers a call after sign-in, or null for a route it doesn't serve. */
    private fun route(method: String, path: List<String>, body: ByteArray): JSONObject? {
        val req = if (method == "PUT" || body.isEmpty()) JSONObject() else JSONObject(String(body))
        return when {
            method == "POST" && path == listOf("folders") -> {
                val parent = if (req.isNull("parent_id")) null else req.getLong("parent_id").also { folder(it) }
                val found = child(parent, req.getString("name"))
                if (found != null && !req.optBoolean("exist_ok")) throw Fail(409, "Папка уже есть")
                val id = found ?: (folders.size + 1L).also { folders[it] = Folder(req.getString("name"), parent) }
                JSONObject().put("id", id)
            }
            method == "GET" && path.size == 2 && path[0] == "folders" -> {
                val id = path[1].toLong()
                val names = folders.values.filter { it.parent == id }.map { it.name } + folder(id).files.keys
                JSONObject().put("items", JSONArray(names.map { JSONObject().put("name", it) }))
            }
            method == "POST" && path == listOf("uploads") -> {
                val folder = folder(req.getLong("parent_id"))
                val size = req.getLong("size")
                if (req.optBoolean("if_absent") && req.getString("name") in folder.files) throw Fail(409, "Файл уже есть")
                if (folders.values.sumOf { f -> f.files.values.sumOf { it.size.toLong() } } + size > quota) throw Fail(507, "Нет места")
                val parts = ((size + partBytes - 1) / partBytes).toInt()
                val id = UUID.randomUUID().toString()
                uploads[id] = Upload(req.getString("name"), size, folder, arrayOfNulls(parts))
                JSONObject().put("id", id).put("part_bytes", partBytes).put("parts", parts)
            }
            path.size >= 2 && path[0] == "uploads" -> {
                val upload = uploads[path[1]] ?: throw Fail(404, "Нет такой загрузки")
                when {
                    method == "PUT" && path.size == 4 && path[2] == "parts" -> {
                        val p = path[3].toInt()
                        if (p !in upload.parts.indices) throw Fail(400, "Нет такой части")
                        upload.parts[p] = body
                    }
                    method == "POST" && path.size == 3 && path[2] == "complete" -> {
                        val data = upload.parts.fold(ByteArray(0)) { all, part -> all + (part ?: throw Fail(400, "Пришли не все части")) }
                        if (data.size.toLong() != upload.size) throw Fail(400, "Размер не сходится")
                        upload.folder.files[upload.name] = data
                        uploads.remove(path[1])
                    }
                    method == "DELETE" && path.size == 2 -> uploads.remove(path[1])
                    else -> return null
                }
                JSONObject()
            }
            else -> null
        }
    }

    /** The id of the folder named [name] under [parent] (null: the top), if there is one. */
    private fun child(parent: Long?, name: String) = folders.entries.find { it.value.parent == parent && it.value.name == name }?.key

    private fun folder(id: Long) = folders[id] ?: throw Fail(404, "Нет такой папки")
}
