/*
 * Connects the attendance app to a JSON HTTP backend and keeps a local DatabaseHelper store in
 * step with it. The server address and API key live in SharedPreferences and are reread on every
 * request. The suspend methods switch to Dispatchers.IO, and every network call passes through
 * requestApi, which tries the primary route, then a query-string route, then fixed fallback
 * servers; each attempt is a single request that throws on a non-2xx code. Attendance is marked
 * locally before it is posted, while employees are created on the server and cached locally, with
 * a local-only record when the server fails. refreshEmployees pushes local data before pulling, so
 * local employees the server has not yet received survive its cleanup.
 */
package com.evvolia.microattendance

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendService(private val context: Context) {
    /**
     * Settings store for the server address and API key; both properties read it on every access,
     * so a value set through a setter applies to the next request.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val oldPrefs: SharedPreferences = context.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Counts of items pushed by pushLocalData, which always reports 0 for leaves and holidays.
     * refreshEmployees reads unsentEmployeeIds so that those employees are not deleted.
     */
    data class PushResult(
        val employeesSynced: Int,
        val attendanceSynced: Int,
        val leavesSynced: Int,
        val holidaysSynced: Int,
        /** Local employees whose upload got no answer, so the server may not know them yet. */
        val unsentEmployeeIds: Set<String> = emptySet()
    )

    var serverAddress: String
        get() = normalizeBackendBaseUrl(
            prefs.getString(KEY_SERVER_ADDRESS, null)
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_SERVER_ADDRESS
        )
        set(value) {
            // apply() writes to disk asynchronously, but the new value is visible to the next
            // getter at once.
            prefs.edit().putString(KEY_SERVER_ADDRESS, value).apply()
        }

    val backendBaseUrl: String
        get() = serverAddress

    /**
     * Falls back to DEFAULT_API_KEY when nothing is stored; a stored blank string is returned as
     * is, and request then omits the x-api-key header.
     */
    var apiKey: String
        get() = prefs.getString(KEY_API_KEY, DEFAULT_API_KEY) ?: DEFAULT_API_KEY
        set(value) {
            prefs.edit().putString(KEY_API_KEY, value).apply()
        }

    private val baseUrl: String
        get() = "$backendBaseUrl/api"

    private val fallbackBaseUrl: String
        get() = if (backendBaseUrl.endsWith("", ignoreCase = true)) {
            backendBaseUrl
        } else {
            "$backendBaseUrl/index.php"
        }

    private fun normalizeBackendBaseUrl(address: String): String {
        var value = address.trim()
        // Whitespace-only input maps straight to the default, which is returned without further
        // normalization.
        if (value.isEmpty()) return DEFAULT_SERVER_ADDRESS

        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = when {
                value.contains("vercel.app") -> "https://$value"
                // A colon without a scheme is read as host:port and given plain http; vercel.app
                // hosts never reach this branch because they are checked first.
                value.contains(":") -> "http://$value"
                else -> "https://$value"
            }
        }

        return value.removeSuffix("/api")
    }

    /**
     * Returns true only when GET health parses as JSON with success=true; timeouts, HTTP errors,
     * failed fallbacks and malformed JSON all become false and are logged.
     */
    suspend fun testConnection(timeoutMs: Int = 10_000): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = getApi("health", timeoutMs = timeoutMs)
            JSONObject(response).optBoolean("success", false)
        } catch (e: Exception) {
            Log.e(TAG, "Connection test failed", e)
            false
        }
    }

    /**
     * Pushes local employees and today's punches first, then pulls the active employee list and
     * mirrors it locally. Returns the local Employee rows for server entries that exist locally,
     * in server order. Unlike pushLocalData, a failure of the GET propagates to the caller, after
     * the push has already run.
     */
    suspend fun refreshEmployees(databaseHelper: DatabaseHelper): List<Employee> = withContext(Dispatchers.IO) {
        val unsentEmployeeIds = pushLocalData(databaseHelper, true).unsentEmployeeIds

        val response = getApi("employees?active=true")
        val json = JSONObject(response)
        val serverEmployeeIds = mutableSetOf<String>()
        val syncedEmployees = mutableListOf<Employee>()
        // A reply without an employees array counts as an empty list, which makes every local
        // employee not in unsentEmployeeIds a candidate for deletion below.
        val array = json.optJSONArray("employees") ?: JSONArray()

        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val employeeId = item.getString("employee_id")
            // The id is recorded before the template checks, so an employee skipped for a blank or
            // wrong-size template still counts as present on the server and is not deleted.
            serverEmployeeIds.add(employeeId)

            val encodedTemplate = item.optString("fingerprint_template", "")
            if (encodedTemplate.isBlank()) {
                // No template from the server: the local row, if any, is kept unchanged and
                // returned.
                databaseHelper.getEmployee(employeeId)?.let { syncedEmployees.add(it) }
                continue
            }

            // A malformed Base64 string makes decode throw IllegalArgumentException, which aborts
            // the whole refresh before any deletions.
            val template = Base64.decode(encodedTemplate, Base64.NO_WRAP)
            // Templates of any other size are not stored locally
            if (template.size != 768) {
                databaseHelper.getEmployee(employeeId)?.let { syncedEmployees.add(it) }
                continue
            }
            // Inserts or overwrites the local row with server data; a missing created_at falls
            // back to the current Kolkata time and a missing salary to 0.0.
            databaseHelper.upsertEmployeeFromServer(
                employeeId = employeeId,
                name = item.getString("name"),
                template = template,
                createdAt = item.optString("created_at", getCurrentTimestampFallback()),
                timezone = item.optString("timezone", "Asia/Kolkata"),
                monthlySalary = item.optDouble("monthly_salary", 0.0)
            )
            databaseHelper.getEmployee(employeeId)?.let { syncedEmployees.add(it) }
        }

        // An employee whose upload got no answer is kept until the server has had it.
        val localOnly = databaseHelper.getAllEmployees().filter { employee ->
            !serverEmployeeIds.contains(employee.id) && employee.id !in unsentEmployeeIds
        }
        // Only employees whose upload threw are in unsentEmployeeIds; one the server answered with
        // success=false is still deleted here if the server does not list it.
        localOnly.forEach { employee ->
            databaseHelper.deleteEmployeeCompletely(employee.id, recordLocalTombstone = false)
        }

        syncedEmployees
    }

    /**
     * Best effort: network and parse errors are logged and swallowed, so callers learn of trouble
     * only through the counts and unsentEmployeeIds. Each employee and each punch is posted
     * separately with a 4 s timeout, and requestApi may add fallback attempts to each.
     */
    suspend fun pushLocalData(
        databaseHelper: DatabaseHelper,
        includeEmployees: Boolean = true,
        includeLeaves: Boolean = false
    ): PushResult = withContext(Dispatchers.IO) {
        var employeesSynced = 0
        var attendanceSynced = 0
        // Filled only when an employee's POST throws; a reply with success=false neither counts as
        // synced nor lands here.
        val unsentEmployeeIds = mutableSetOf<String>()

        try {
            // Push local employees
            if (includeEmployees) {
                val localEmployees = databaseHelper.getAllEmployees()
                localEmployees.forEach { employee ->
                    try {
                        val json = JSONObject().apply {
                            put("employee_id", employee.id)
                            put("name", employee.name)
                            // Every upload sends the Asia/Kolkata timezone, whatever the
                            // employee's stored value.
                            put("fingerprint_template", Base64.encodeToString(employee.fingerprintTemplate, Base64.NO_WRAP))
                            put("timezone", "Asia/Kolkata")
                        }
                        val response = postApi("employees", json.toString(), timeoutMs = 4000)
                        if (JSONObject(response).optBoolean("success", false)) employeesSynced++
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to push local employee ${employee.id}", e)
                        unsentEmployeeIds.add(employee.id)
                    }
                }
            }

            // Push today's local attendance: the server records every punch as today's
            val localAttendance = databaseHelper.getTodayAttendance()
            // Each flag set on today's record is replayed as its own REACHED or LEFT post, so a
            // record with both flags adds 2 to attendanceSynced. The count rises once a post
            // returns without throwing, without reading its success field; if the REACHED post
            // throws, the LEFT post of that record is skipped because both share one try.
            localAttendance.forEach { record ->
                try {
                    if (record.reached == 1) {
                        val json = JSONObject().apply {
                            put("employee_id", record.id)
                            put("type", "REACHED")
                        }
                        postApi("attendance", json.toString(), timeoutMs = 4000)
                        attendanceSynced++
                    }
                    if (record.left == 1) {
                        val json = JSONObject().apply {
                            put("employee_id", record.id)
                            put("type", "LEFT")
                        }
                        postApi("attendance", json.toString(), timeoutMs = 4000)
                        attendanceSynced++
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to push local attendance for ${record.id}", e)
                }
            }
        } catch (e: Exception) {
            // Reached for failures outside the per-item tries, such as reading local employees or
            // today's attendance; whatever was counted so far is still returned.
            Log.e(TAG, "pushLocalData error", e)
        }

        PushResult(employeesSynced, attendanceSynced, 0, 0, unsentEmployeeIds)
    }

    /**
     * Pulls the server's attendance for DatabaseHelper's current Kolkata date and writes each row
     * locally, inserting when no record exists for that employee and date and updating otherwise,
     * so server values replace local ones. Missing optional keys become 0 or empty strings; a
     * missing employee_id or date throws JSONException and stops the loop, leaving earlier rows
     * applied.
     */
    suspend fun fetchTodayAttendance(databaseHelper: DatabaseHelper) = withContext(Dispatchers.IO) {
        val today = databaseHelper.getCurrentKolkataDate()
        
        val response = getApi("attendance?start_date=$today&end_date=$today")
        val json = JSONObject(response)
        val array = json.optJSONArray("attendance") ?: JSONArray()
        for (i in 0 until array.length()) {
            val attendance = array.getJSONObject(i)
            val employeeId = attendance.getString("employee_id")
            val date = attendance.getString("date")
            
            val reached = attendance.optInt("reached", 0)
            val left = attendance.optInt("left", attendance.optInt("left_val", 0)) // Supporting both
            // When the server omits attendance it is derived: reached=0 and left=1 gives 1, both 0
            // gives 0.
            val attend = attendance.optInt("attendance", if (reached == 1 || left == 1) 1 else 0)
            
            if (databaseHelper.getAttendanceRecord(employeeId, date) == null) {
                databaseHelper.insertAttendanceFromServer(
                    employeeId = employeeId,
                    name = attendance.optString("name", ""),
                    reached = reached,
                    left = left,
                    reachedTime = attendance.optString("reached_time", ""),
                    leftTime = attendance.optString("left_time", ""),
                    date = date,
                    attendanceValue = attend,
                    isHoliday = attendance.optInt("is_holiday", 0) == 1,
                    isLeave = attendance.optInt("is_leave", 0) == 1,
                    leaveType = attendance.optString("leave_type", ""),
                    remark = attendance.optString("leave_remark", "")
                )
            } else {
                databaseHelper.updateAttendanceFromServer(
                    employeeId = employeeId,
                    date = date,
                    reached = reached,
                    left = left,
                    reachedTime = attendance.optString("reached_time", ""),
                    leftTime = attendance.optString("left_time", ""),
                    attendanceValue = attend,
                    isHoliday = attendance.optInt("is_holiday", 0) == 1,
                    isLeave = attendance.optInt("is_leave", 0) == 1,
                    leaveType = attendance.optString("leave_type", ""),
                    remark = attendance.optString("leave_remark", "")
                )
            }
        }
    }

    /**
     * Throws JSONException if the reply lacks employee_id, and the request's exception if every
     * route fails.
     */
    suspend fun fetchNextEmployeeId(): String = withContext(Dispatchers.IO) {
        JSONObject(getApi("next-employee-id")).getString("employee_id")
    }

    /**
     * Returns null both when the server declines and when the request fails, so callers cannot
     * tell the two apart.
     */
    suspend fun fetchAdminPasscode(): String? = withContext(Dispatchers.IO) {
        try {
            val response = getApi("settings/passcode")
            val json = JSONObject(response)
            if (json.optBoolean("success", false) && json.has("passcode")) {
                json.getString("passcode")
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch admin passcode", e)
            null
        }
    }

    /**
     * Server first: the server assigns the id and the local row is written from its reply. If the
     * post throws or answers without success=true, an id from generateNextEmployeeId is used
     * instead, and that employee is posted by the next pushLocalData that includes employees.
     */
    suspend fun createEmployee(
        name: String, 
        template: ByteArray, 
        databaseHelper: DatabaseHelper
    ): Employee = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("name", name)
            put("fingerprint_template", Base64.encodeToString(template, Base64.NO_WRAP))
            put("timezone", "Asia/Kolkata")
        }.toString()

        val json = try {
            JSONObject(postApi("employees", body))
        } catch (e: Exception) {
            Log.e(TAG, "Server create employee failed, creating locally", e)
            null
        }

        if (json?.optBoolean("success", false) == true) {
            val emp = json.getJSONObject("employee")
            // The stored template is the one the server echoes back, not the argument; a reply
            // without fingerprint_template throws JSONException here after the server has already
            // created the employee.
            val tmpl = Base64.decode(emp.getString("fingerprint_template"), Base64.NO_WRAP)
            databaseHelper.upsertEmployeeFromServer(
                employeeId = emp.getString("employee_id"),
                name = emp.getString("name"),
                template = tmpl,
                createdAt = emp.optString("created_at", getCurrentTimestampFallback()),
                timezone = emp.optString("timezone", "Asia/Kolkata"),
                monthlySalary = emp.optDouble("monthly_salary", 0.0)
            )
            // return@withContext leaves the block early, so the local fallback below runs only
            // when the server path did not succeed.
            return@withContext databaseHelper.getEmployee(emp.getString("employee_id"))
                ?: error("Employee saved on server")
        }

        val localId = databaseHelper.generateNextEmployeeId()
        databaseHelper.upsertEmployeeFromServer(
            employeeId = localId,
            name = name,
            template = template,
            createdAt = getCurrentTimestampFallback(),
            timezone = "Asia/Kolkata",
            monthlySalary = 0.0
        )
        databaseHelper.getEmployee(localId) ?: error("Local employee save failed")
    }

    /**
     * Local first: the punch is written to DatabaseHelper before any network call, so it survives
     * a failed post. On a success reply the server's values overwrite the local record; a failure
     * is only logged. Returns today's row, or else the first row for this employee from
     * getAllAttendance, and throws only when neither exists.
     */
    suspend fun markAttendance(employeeId: String, attendanceType: String, databaseHelper: DatabaseHelper, timeoutMs: Int = 6000): AttendanceRecord =
        withContext(Dispatchers.IO) {
            databaseHelper.markAttendance(employeeId, attendanceType)

            val body = JSONObject().apply {
                put("employee_id", employeeId)
                put("type", attendanceType)
            }.toString()

            try {
                val json = JSONObject(postApi("attendance", body, timeoutMs))
                if (json.optBoolean("success", false)) {
                    val attendance = json.getJSONObject("attendance")
                    
                    val reached = attendance.optInt("reached", 0)
                    val left = attendance.optInt("left", attendance.optInt("left_val", 0))
                    val date = attendance.getString("date")
                    val emp = databaseHelper.getEmployee(employeeId)
                    
                    // Targets the row for the date in the server's reply, while the return value
                    // below looks up the local Kolkata date.
                    databaseHelper.updateAttendanceFromServer(
                        employeeId = employeeId,
                        date = date,
                        reached = reached,
                        left = left,
                        reachedTime = attendance.optString("reached_time", ""),
                        leftTime = attendance.optString("left_time", ""),
                        attendanceValue = attendance.optInt("attendance", if (reached == 1 || left == 1) 1 else 0),
                        isHoliday = attendance.optInt("is_holiday", 0) == 1,
                        isLeave = attendance.optInt("is_leave", 0) == 1,
                        leaveType = attendance.optString("leave_type", ""),
                        remark = attendance.optString("leave_remark", "")
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Backend attendance save failed, marked locally", e)
            }

            databaseHelper.getAttendanceRecord(employeeId, databaseHelper.getCurrentKolkataDate())
                ?: databaseHelper.getAllAttendance().firstOrNull { it.id == employeeId }
                ?: error("Attendance recorded")
        }


    /**
     * Server only: nothing is stored locally. Throws with the server's error text unless success
     * is true; returns leave_id, or 0 if the reply omits it.
     */
    suspend fun applyLeave(
        employeeId: String, 
        name: String, 
        fromDate: String, 
        toDate: String, 
        leaveType: String, 
        remark: String
    ): Long = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("employee_id", employeeId)
            put("name", name)
            put("from_date", fromDate)
            put("to_date", toDate)
            put("leave_type", leaveType)
            put("remark", remark)
        }.toString()
        val json = JSONObject(postApi("leaves", body))
        if (!json.optBoolean("success", false)) {
            error(errorMessage(json, "Leave failed"))
        }
        json.optLong("leave_id", 0)
    }

    /**
     * Lists leaves from the server, all of them when employeeId is null or blank. The local cache
     * is replaced only for a single-employee query, so an unfiltered fetch leaves local leaves
     * untouched. Status defaults to "approved" when the server omits it.
     */
    suspend fun fetchLeaves(databaseHelper: DatabaseHelper, employeeId: String? = null): List<LeaveRecord> = withContext(Dispatchers.IO) {
        val query = if (!employeeId.isNullOrBlank()) {
            "?employee_id=$employeeId"
        } else {
            ""
        }
        val json = JSONObject(getApi("leaves$query"))
        val array = json.optJSONArray("leaves") ?: JSONArray()
        val leaves = mutableListOf<LeaveRecord>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            leaves.add(
                LeaveRecord(
                    id = item.optLong("id", 0),
                    employeeId = item.getString("employee_id"),
                    name = item.optString("name", ""),
                    fromDate = item.getString("from_date"),
                    toDate = item.getString("to_date"),
                    leaveType = item.getString("leave_type"),
                    remark = item.optString("remark", ""),
                    appliedAt = item.optString("applied_at", ""),
                    status = item.optString("status", "approved")
                )
            )
        }
        if (!employeeId.isNullOrBlank()) {
            databaseHelper.replaceLeavesForEmployee(employeeId, leaves)
        }
        leaves
    }

    /**
     * Server first, then local: the local row is renamed to the id and name from the server's
     * reply, not to the arguments. A null template leaves the fingerprint untouched on both sides.
     * If the local update fails after the server succeeded, the two stores differ and an error is
     * thrown.
     */
    suspend fun updateEmployee(
        oldEmployeeId: String,
        newEmployeeId: String,
        newName: String,
        template: ByteArray?,
        databaseHelper: DatabaseHelper
    ): Employee = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("employee_id", newEmployeeId)
            put("name", newName)
            template?.let {
                put("fingerprint_template", Base64.encodeToString(it, Base64.NO_WRAP))
            }
        }.toString()
        val json = JSONObject(putApi("employees/$oldEmployeeId", body))
        if (!json.optBoolean("success", false)) {
            error(errorMessage(json, "Employee update failed"))
        }

        val emp = json.getJSONObject("employee")
        val updatedId = emp.getString("employee_id")
        val updatedName = emp.getString("name")
        val localUpdated = databaseHelper.updateEmployee(oldEmployeeId, updatedId, updatedName)
        if (!localUpdated) {
            error("Employee updated on server but local database cache failed")
        }
        // The template is written under the updated id, so it must follow the rename above.
        template?.let { databaseHelper.updateEmployeeTemplate(updatedId, it) }
        databaseHelper.getEmployee(updatedId) ?: error("Employee updated on server but local database record was not found")
    }

    /**
     * Overload that changes only id and name, keeping the stored fingerprint.
     */
    suspend fun updateEmployee(oldEmployeeId: String, newEmployeeId: String, newName: String, databaseHelper: DatabaseHelper): Employee =
        updateEmployee(oldEmployeeId, newEmployeeId, newName, template = null, databaseHelper = databaseHelper)

    /**
     * Removes the employee on the server only and leaves the local store untouched; throws with
     * the server's error text unless success is true.
     */
    suspend fun deleteEmployee(employeeId: String) = withContext(Dispatchers.IO) {
        val json = JSONObject(deleteApi("employees/$employeeId"))
        if (!json.optBoolean("success", false)) {
            error(errorMessage(json, "Delete failed"))
        }
    }

    /**
     * Combines the two error fields: error="not_found" with message="No employee" yields
     * "not_found: No employee"; only one present yields that one; neither yields fallback.
     */
    private fun errorMessage(json: JSONObject, fallback: String): String {
        val error = json.optString("error")
        val message = json.optString("message")
        return when {
            error.isNotBlank() && message.isNotBlank() -> "$error: $message"
            message.isNotBlank() -> message
            error.isNotBlank() -> error
            else -> fallback
        }
    }

    private fun get(url: String, timeoutMs: Int = 10_000): String {
        return request(url, "GET", timeoutMs = timeoutMs)
    }

    private fun post(url: String, jsonBody: String, timeoutMs: Int = 10_000): String {
        return request(url, "POST", jsonBody, timeoutMs)
    }

    private fun put(url: String, jsonBody: String, timeoutMs: Int = 10_000): String {
        return request(url, "PUT", jsonBody, timeoutMs)
    }

    private fun delete(url: String, timeoutMs: Int = 10_000): String {
        return request(url, "DELETE", timeoutMs = timeoutMs)
    }

    private fun getApi(path: String, timeoutMs: Int = 10_000): String {
        return requestApi(path, "GET", timeoutMs = timeoutMs)
    }

    /**
     * Of these path-based wrappers, only postApi is visible outside the class.
     */
    fun postApi(path: String, jsonBody: String, timeoutMs: Int = 10_000): String {
        return requestApi(path, "POST", jsonBody, timeoutMs)
    }

    private fun putApi(path: String, jsonBody: String, timeoutMs: Int = 10_000): String {
        return requestApi(path, "PUT", jsonBody, timeoutMs)
    }

    private fun deleteApi(path: String, timeoutMs: Int = 10_000): String {
        return requestApi(path, "DELETE", timeoutMs = timeoutMs)
    }

    /**
     * Tries routes in a fixed order and returns the first usable body. An HTML reply from the
     * first request triggers one retry on the query-string route, whose body is used only if it is
     * not HTML. If the first request throws, the query-string route is tried; if that throws too,
     * each fixed fallback server is tried. A fallback that answers with non-HTML becomes the
     * stored serverAddress for all later calls; when every attempt fails, the query-string route's
     * exception is rethrown.
     */
    private fun requestApi(
        path: String,
        method: String,
        jsonBody: String? = null,
        timeoutMs: Int = 10_000
    ): String {
        val primaryUrl = if (backendBaseUrl.endsWith("", ignoreCase = true)) {
            buildFallbackUrl(path)
        } else {
            "$baseUrl/$path"
        }
        return try {
            val response = request(primaryUrl, method, jsonBody, timeoutMs)
            if (looksLikeHtml(response)) {
                val fallbackResponse = request(buildFallbackUrl(path), method, jsonBody, timeoutMs)
                if (!looksLikeHtml(fallbackResponse)) fallbackResponse else response
            } else {
                response
            }
        } catch (e: Exception) {
            val fallbackUrl = buildFallbackUrl(path)
            try {
                request(fallbackUrl, method, jsonBody, timeoutMs)
            } catch (e2: Exception) {
                val primaryIsHttps = backendBaseUrl.startsWith("https://", ignoreCase = true)
                for (fallbackServer in FALLBACK_SERVER_ADDRESSES) {
                    // Never move from an encrypted server to a plain-HTTP one
                    if (primaryIsHttps && !fallbackServer.startsWith("https://", ignoreCase = true)) {
                        continue
                    }
                    try {
                        // Fallback servers get the plain /api/ path, never the query-string route,
                        // and a 4 s timeout that bounds the sweep over the list.
                        val response = request("$fallbackServer/api/$path", method, jsonBody, timeoutMs = 4000)
                        if (!looksLikeHtml(response)) {
                            // Switch the stored server address to the one that answered
                            serverAddress = fallbackServer
                            return response
                        }
                    } catch (fallbackError: Exception) {
                    }
                }
                Log.e(TAG, "Primary API request failed: $primaryUrl", e)
                Log.e(TAG, "Fallback API request failed: $fallbackUrl", e2)
                // Only e2 reaches the caller; the primary failure is kept only in the log.
                throw e2
            }
        }
    }

    /**
     * Moves the API path into a URL-encoded route parameter and appends any query:
     * "employees?active=true" gives "<fallbackBaseUrl>?route=api%2Femployees&active=true". Only
     * the first '?' splits, and the query part is appended as is, without encoding.
     */
    private fun buildFallbackUrl(path: String): String {
        val parts = path.split("?", limit = 2)
        val route = "api/${parts[0]}"
        val encodedRoute = "route=${java.net.URLEncoder.encode(route, "UTF-8")}"
        val query = if (parts.size > 1 && parts[1].isNotBlank()) {
            "&${parts[1]}"
        } else {
            ""
        }
        return "$fallbackBaseUrl?$encodedRoute$query"
    }

    /**
     * Leading whitespace is ignored, and a body starting with a doctype or an html tag in any case
     * counts as a page rather than JSON; other HTML fragments are not detected.
     */
    private fun looksLikeHtml(response: String): Boolean {
        val trimmed = response.trimStart()
        return trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
            trimmed.startsWith("<html", ignoreCase = true)
    }

    /**
     * Builds the exception text for a non-2xx reply: a blank body gives fallback, HTML gives a
     * fixed notice, JSON goes through the same error/message combination as errorMessage, and
     * anything else is cut to its first 300 characters.
     */
    private fun extractBackendMessage(response: String, fallback: String): String {
        val trimmed = response.trim()
        if (trimmed.isBlank()) return fallback
        if (looksLikeHtml(trimmed)) return "Server returned HTML instead of JSON"
        return try {
            val json = JSONObject(trimmed)
            val message = json.optString("message")
            val error = json.optString("error")
            when {
                error.isNotBlank() && message.isNotBlank() -> "$error: $message"
                message.isNotBlank() -> message
                error.isNotBlank() -> error
                else -> fallback
            }
        } catch (e: JSONException) {
            trimmed.take(300)
        }
    }

    /**
     * Performs one HTTP exchange and returns the body for 2xx codes. Any other code becomes an
     * IllegalStateException carrying extractBackendMessage's text; network errors propagate from
     * HttpURLConnection. The connection is disconnected in finally on every path.
     */
    private fun request(
        urlString: String,
        method: String,
        jsonBody: String? = null,
        timeoutMs: Int = 10_000
    ): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                if (apiKey.isNotBlank()) {
                    setRequestProperty("x-api-key", apiKey)
                }
                // The same value bounds connecting and each blocking read separately, so a slow
                // response can take longer than timeoutMs in total.
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
            }

            // A body is written only when one is passed; Content-Type must be set before the
            // output stream is opened, because opening it connects and headers can no longer
            // change.
            if (jsonBody != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonBody)
                    writer.flush()
                }
            }

            // Reading responseCode completes the request; for error codes errorStream is used, and
            // it can be null when there is no body, leaving the response empty and the message
            // "HTTP <code>".
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // readLine drops line terminators, so a multi-line body is joined into one line, which
            // JSON parsing tolerates.
            val response = stream?.let { input ->
                BufferedReader(InputStreamReader(input)).use { reader ->
                    buildString {
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            append(line)
                        }
                    }
                }
            }.orEmpty()

            if (code !in 200..299) {
                val message = extractBackendMessage(response, "HTTP $code")
                Log.e(TAG, "Request failed: $method $urlString -> $code, $message")
                throw IllegalStateException(message)
            } else {
                response
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Current Kolkata time as yyyy-MM-dd HH:mm:ss, used when the server omits created_at; a new
     * SimpleDateFormat is built per call because that class is not thread-safe and this runs on IO
     * threads.
     */
    private fun getCurrentTimestampFallback(): String {
        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        return formatter.format(Date())
    }

    companion object {
        private const val TAG = "BackendService"
        private const val PREFS_NAME = "backend_settings"
        private const val OLD_PREFS_NAME = "sync_settings"
        private const val KEY_SERVER_ADDRESS = "server_address"
        private const val KEY_API_KEY = "api_key"
        private const val DEFAULT_SERVER_ADDRESS = "https://backend.example"
        private const val DEFAULT_API_KEY = "YOUR_API_KEY"
        
        /**
         * Tried in list order by requestApi after both routes to the stored server fail; entries
         * without https are skipped when the stored server uses https.
         */
        private val FALLBACK_SERVER_ADDRESSES = listOf(
            "https://backend.example",
            "http://10.0.2.2:3000",
            "http://localhost:3000"
        )
    }
}
