package com.evvolia.microattendance

import android.util.Base64
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendServiceTest : AppTestSupport() {

    private fun onServer(id: String, name: String, template: ByteArray) = service.postApi("employees",
        JSONObject().put("employee_id", id).put("name", name)
            .put("fingerprint_template", Base64.encodeToString(template, Base64.NO_WRAP)).toString())

    @Test
    fun errorBodyMessageReachesTheCaller() {
        val error = runCatching { runBlocking { service.deleteEmployee("EMP0042") } }.exceptionOrNull()
        assertEquals("Not found: Employee EMP0042 not found", error?.message)
    }

    @Test
    fun createFallsBackToALocalIdThatTheNextRefreshPushes() {
        service.serverAddress = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertEquals("EMP0001", runBlocking { service.createEmployee("Ann", ByteArray(768) { 1 }, db) }.id)
        service.serverAddress = backend.url
        runBlocking { service.refreshEmployees(db) }
        assertEquals(listOf("Ann"), db.getAllEmployees().map { it.name })
    }

    @Test
    fun refreshDropsUnlistedLocalEmployeesAndSkipsWrongSizeTemplates() {
        onServer("S1", "Ann", ByteArray(768) { 1 })
        onServer("S2", "Bob", ByteArray(10) { 2 })
        onServer("S3", "Cat", ByteArray(0))
        // The server refuses this push (its name is taken there), so it never lists L1.
        db.upsertEmployeeFromServer("L1", "cat", ByteArray(768) { 4 }, "2024-03-09 09:00:00", "Asia/Kolkata", 0.0)
        val synced = runBlocking { service.refreshEmployees(db) }
        assertEquals(listOf("S1"), synced.map { it.id })
        assertEquals(listOf("S1"), db.getAllEmployees().map { it.id })
        assertEquals(768, db.getEmployee("S1")!!.fingerprintTemplate.size)
    }
}
