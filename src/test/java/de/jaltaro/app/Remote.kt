/*
 * Signs in to the server as a separate client and sends JSON calls and chunk uploads with that
 * client's session cookie, throwing on any status of 400 or above.
 */
package de.jaltaro.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Another account's device, talking to the server stand-in directly. */
class Remote(email: String, password: String) {
    /**
     * Declared above init because initializers run in order; placed below init, its empty value
     * would overwrite the cookie stored by the login.
     */
    private var cookie = ""

    init {
        call("POST", "/api/v1/auth/login", JSONObject().put("email", email).put("password", password))
    }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject = send(method, path, body?.toString()?.toByteArray(), null)

    /** A chunk upload, as the app sends it. */
    fun put(path: String, bytes: ByteArray): JSONObject = send("PUT", path, bytes, VaultCrypto.sha256Hex(bytes))

    private fun send(method: String, path: String, body: ByteArray?, sha: String?): JSONObject {
        val connection = URL("https://cloud.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("X-JaltaRo-Request", "1")
        sha?.let { connection.setRequestProperty("X-Chunk-SHA256", it) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // Keeps only the name=value part before the first semicolon, replacing the cookie whenever
        // the server sends a new one.
        connection.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
        val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        // check throws IllegalStateException with the method, path, status and body text.
        check(code < 400) { "$method $path: $code $text" }
        // An empty or blank answer becomes an empty JSONObject.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
