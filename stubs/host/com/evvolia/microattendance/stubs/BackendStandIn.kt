// Stands in for the app's REST backend (not to be had here), written from BackendService's calls:
// the JDK's HTTP server on 127.0.0.1, routing on the `route` query parameter, data in memory.
// Every answer is HTTP 200 with JSON; errors are success:false with error/message.
package com.evvolia.microattendance.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn private constructor(private val server: HttpServer) {
    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val passcode: String = System.getProperty(PASSCODE_PROPERTY, DEFAULT_PASSCODE)

    private val employees = linkedMapOf<String, JSONObject>()
    private val attendance = mutableListOf<JSONObject>()
    private val leaves = mutableListOf<JSONObject>()
    private var lastLeaveId = 0L

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
                key to value
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(this) { route(exchange.requestMethod, query["route"].orEmpty().removePrefix("api/"), query, body) }
        } catch (e: Exception) {
            fail("Bad request", e.message ?: e.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject): JSONObject = when {
        method == "GET" && path == "health" -> ok()
        // DELETE removes an employee, so every stored one is active
        method == "GET" && path == "employees" -> ok().put("employees", JSONArray(employees.values))
        method == "POST" && path == "employees" -> saveEmployee(body)
        method == "PUT" && path.startsWith("employees/") -> updateEmployee(path.substringAfter("/"), body)
        method == "DELETE" && path.startsWith("employees/") -> deleteEmployee(path.substringAfter("/"))
        method == "GET" && path == "next-employee-id" -> ok().put("employee_id", nextEmployeeId())
        method == "GET" && path == "settings/passcode" -> ok().put("passcode", passcode)
        method == "POST" && path == "attendance" -> markAttendance(body)
        method == "GET" && path == "attendance" -> ok().put("attendance", JSONArray(attendance.filter {
            val date = it.getString("date")
            date >= query["start_date"].orEmpty() && (query["end_date"] == null || date <= query.getValue("end_date"))
        }))
        method == "POST" && path == "leaves" -> applyLeave(body)
        method == "GET" && path == "leaves" -> ok().put("leaves", JSONArray(leaves.filter {
            query["employee_id"] == null || it.getString("employee_id") == query["employee_id"]
        }))
        else -> fail("Not found", "No route $method api/$path")
    }

    private fun saveEmployee(body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        if (name.isEmpty()) return fail("Invalid employee", "Name is required")
        val id = body.optString("employee_id").trim().ifEmpty { nextEmployeeId() }
        nameClash(name, id)?.let { return it }
        val employee = employees.getOrPut(id) {
            JSONObject().put("employee_id", id).put("fingerprint_template", "").put("created_at", now().format(TIME))
        }
        employee.put("name", name).put("timezone", body.optString("timezone", "Asia/Kolkata"))
        if (body.has("fingerprint_template")) employee.put("fingerprint_template", body.getString("fingerprint_template"))
        return ok().put("employee", employee)
    }

    private fun updateEmployee(oldId: String, body: JSONObject): JSONObject {
        val employee = employees[oldId] ?: return fail("Not found", "Employee $oldId not found")
        val newId = body.optString("employee_id").trim().ifEmpty { oldId }
        val name = body.optString("name").trim().ifEmpty { employee.getString("name") }
        if (newId != oldId && employees.containsKey(newId)) return fail("Duplicate id", "Employee id $newId is already used")
        nameClash(name, oldId)?.let { return it }
        employees.remove(oldId)
        employees[newId] = employee.put("employee_id", newId).put("name", name)
        if (body.has("fingerprint_template")) employee.put("fingerprint_template", body.getString("fingerprint_template"))
        (attendance + leaves).filter { it.getString("employee_id") == oldId }.forEach { it.put("employee_id", newId).put("name", name) }
        return ok().put("employee", employee)
    }

    private fun deleteEmployee(id: String): JSONObject {
        employees.remove(id) ?: return fail("Not found", "Employee $id not found")
        attendance.removeAll { it.getString("employee_id") == id }
        leaves.removeAll { it.getString("employee_id") == id }
        return ok()
    }

    private fun nameClash(name: String, id: String): JSONObject? =
        employees.values.firstOrNull { it.getString("employee_id") != id && it.getString("name").trim().equals(name, ignoreCase = true) }
            ?.let { fail("Duplicate name", "Name $name is already used by ${it.getString("employee_id")}") }

    private fun nextEmployeeId(): String {
        val last = employees.keys.filter { it.startsWith("EMP") }.maxOfOrNull { it.removePrefix("EMP").toIntOrNull() ?: 0 } ?: 0
        return "EMP" + (last + 1).toString().padStart(4, '0')
    }

    private fun markAttendance(body: JSONObject): JSONObject {
        val id = body.optString("employee_id")
        val employee = employees[id] ?: return fail("Not found", "Employee $id not found")
        val key = when (body.optString("type").uppercase()) {
            "REACHED" -> "reached"
            "LEFT" -> "left"
            else -> return fail("Invalid type", "type must be REACHED or LEFT")
        }
        val now = now()
        val date = now.format(DATE)
        val row = attendance.firstOrNull { it.getString("employee_id") == id && it.getString("date") == date }
            ?: JSONObject().put("employee_id", id).put("date", date).put("reached", 0).put("left", 0)
                .put("reached_time", "").put("left_time", "").put("attendance", 0).also { attendance.add(it) }
        if (row.getInt(key) == 1) return fail("Already marked", "${key.uppercase()} already marked today for $id")
        row.put(key, 1).put("${key}_time", now.format(TIME)).put("name", employee.getString("name"))
        row.put("attendance", if (row.getInt("reached") == 1 && row.getInt("left") == 1) 1 else 0)
        return ok().put("attendance", row)
    }

    private fun applyLeave(body: JSONObject): JSONObject {
        if (body.optString("remark").isBlank()) return fail("Invalid leave", "Remark is required")
        val leave = JSONObject().put("id", ++lastLeaveId).put("employee_id", body.getString("employee_id"))
            .put("name", body.optString("name")).put("from_date", body.getString("from_date"))
            .put("to_date", body.getString("to_date")).put("leave_type", body.getString("leave_type"))
            .put("remark", body.getString("remark")).put("applied_at", now().format(TIME)).put("status", "approved")
        leaves.add(leave)
        return ok().put("leave_id", lastLeaveId)
    }

    private fun ok() = JSONObject().put("success", true)

    private fun fail(error: String, message: String) = JSONObject().put("success", false).put("error", error).put("message", message)

    private fun now() = ZonedDateTime.now(ZoneId.of("Asia/Kolkata"))

    companion object {
        const val PASSCODE_PROPERTY = "microattendance.passcode"
        const val DEFAULT_PASSCODE = "1234"
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun start(port: Int = 0): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val standIn = BackendStandIn(server)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }
    }
}
