/*
 * Exercises the service's REST calls against the local server at backend.url and the local
 * database db: error messages, creating an employee while the server is down, and how
 * refreshEmployees reconciles the two sides. Each test seeds the server through onServer, or the
 * database through its upsert and insert calls. It then runs one service call inside runBlocking.
 * Finally it reads the database, or the server's own JSON routes, to check the outcome.
 */
package com.evvolia.microattendance

import android.util.Base64
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendServiceTest : AppTestSupport() {

    /**
     * Posts an employee straight to the server's employees route, with the template Base64-encoded
     * without line breaks, so the test controls exactly what the next refresh downloads; the local
     * database is not touched.
     */
    private fun onServer(id: String, name: String, template: ByteArray) = service.postApi("employees",
        JSONObject().put("employee_id", id).put("name", name)
            .put("fingerprint_template", Base64.encodeToString(template, Base64.NO_WRAP)).toString())

    @Test
    fun errorBodyMessageReachesTheCaller() {
        // runCatching keeps the thrown exception so its message can be compared; nothing was
        // seeded, so the server has no EMP0042.
        val error = runCatching { runBlocking { service.deleteEmployee("EMP0042") } }.exceptionOrNull()
        // The expected text joins the server's error and message fields as "error: message".
        assertEquals("Not found: Employee EMP0042 not found", error?.message)
    }

    @Test
    fun createFallsBackToALocalIdThatTheNextRefreshPushes() {
        // ServerSocket(0) borrows a free port and closes it at once, so the address points at a
        // port where nothing listens.
        service.serverAddress = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // With the server unreachable, createEmployee still returns an employee, whose id is the
        // first local one on an empty database.
        assertEquals("EMP0001", runBlocking { service.createEmployee("Ann", ByteArray(768) { 1 }, db) }.id)
        service.serverAddress = backend.url
        // Back on the reachable server, refresh must push the offline Ann before it lists
        // employees, or the server's empty list would leave no Ann locally.
        runBlocking { service.refreshEmployees(db) }
        assertEquals(listOf("Ann"), db.getAllEmployees().map { it.name })
    }

    @Test
    fun refreshDropsUnlistedLocalEmployeesAndSkipsWrongSizeTemplates() {
        // The three templates are 768, 10 and 0 bytes long, and only the 768-byte one survives the
        // refresh.
        onServer("S1", "Ann", ByteArray(768) { 1 })
        onServer("S2", "Bob", ByteArray(10) { 2 })
        onServer("S3", "Cat", ByteArray(0))
        // The server refuses this push (its name is taken there), so it never lists L1.
        db.upsertEmployeeFromServer("L1", "cat", ByteArray(768) { 4 }, "2024-03-09 09:00:00", "Asia/Kolkata", 0.0)
        // L1 is not listed by the server, so refresh removes it locally; S2 and S3 are skipped for
        // their template size, leaving S1 in both the returned list and the database.
        val synced = runBlocking { service.refreshEmployees(db) }
        assertEquals(listOf("S1"), synced.map { it.id })
        assertEquals(listOf("S1"), db.getAllEmployees().map { it.id })
        assertEquals(768, db.getEmployee("S1")!!.fingerprintTemplate.size)
    }

    @Test
    fun refreshPushesTodaysPunchesOnly() {
        onServer("S1", "Ann", ByteArray(768) { 1 })
        db.upsertEmployeeFromServer("S1", "Ann", ByteArray(768) { 1 }, "2024-03-09 09:00:00", "Asia/Kolkata", 0.0)
        // A fully punched row for a past day, 2024-03-11, which must not be sent to the server.
        db.insertAttendanceFromServer("S1", "Ann", 1, 1, "2024-03-11 09:00:00", "2024-03-11 18:00:00", "2024-03-11")
        db.markAttendance("S1", "REACHED")
        runBlocking { service.refreshEmployees(db) }
        // Reads the server's attendance route directly; the route holds a slash, so it is
        // URL-encoded in the query.
        val remote = JSONObject(URL(backend.url + "?route=api%2Fattendance").readText()).getJSONArray("attendance")
        // One row with reached 1 and left 0 proves that only today's punch went up and the old row
        // with left 1 did not.
        assertEquals(listOf(1, 1, 0), remote.getJSONObject(0).let { listOf(remote.length(), it["reached"], it["left"]) })
    }

    @Test
    fun refreshKeepsALocalEmployeeWhoseUploadBrokeOff() {
        db.upsertEmployeeFromServer("L1", "Ann", ByteArray(768) { 4 }, "2024-03-09 09:00:00", "Asia/Kolkata", 0.0)
        // over https, so the broken upload falls back to https addresses only
        val ssl = selfSignedTls()
        // The default factory is swapped for one that trusts the self-signed key, and kept so the
        // finally block can restore it for later tests.
        val saved = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // A POST is closed without any response, so the upload breaks off; every other request
            // gets an empty employee list.
            createContext("/") { exchange ->
                if (exchange.requestMethod == "POST") return@createContext exchange.close()
                val body = "{\"success\":true,\"employees\":[]}".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            service.serverAddress = "https://127.0.0.1:${server.address.port}/"
            runBlocking { service.refreshEmployees(db) }
            // L1 stays although the server lists nobody, because its upload never got an answer.
            assertEquals(listOf("L1"), db.getAllEmployees().map { it.id })
        } finally {
            server.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(saved)
        }
    }

    /** A TLS context whose own self-signed key for 127.0.0.1 is also its only trusted one. */
    private fun selfSignedTls(): SSLContext {
        // The temp file is deleted at once so only its path is kept and keytool creates the
        // keystore there; deleteOnExit still removes it at exit.
        val store = File.createTempFile("tls", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        return SSLContext.getInstance("TLS").apply {
            // The same keystore feeds both the key and the trust managers, so server and client in
            // this JVM accept the one certificate.
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
    }
}
