/*
 * Shows an employee management screen that stays locked until the admin password matches, then
 * lists employees from the local database and lets the user add, edit, delete or face-enroll them.
 * Compose state fields drive the screen and its edit and delete dialogs, so assigning them redraws
 * the UI. Backend calls run on an IO coroutine scope. Each path writes through the database helper
 * and then reloads the list on the UI thread through loadEmployees. The list is read once in
 * onCreate from local data, then refreshed from the backend on every resume.
 */
package com.evvolia.microattendance

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ManageEmployeesActivity : ComponentActivity() {

    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var backendService: BackendService
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later refreshes, updates
     * and deletes still run.
     */
    private val backendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each field below is Compose state read inside setContent, so writing one from the UI thread
     * recomposes the screen.
     */
    private var employees by mutableStateOf<List<Employee>>(emptyList())
    private var isAuthorized by mutableStateOf(false)
    private var authStatus by mutableStateOf("")
    private var isVerifyingFingerprint by mutableStateOf(false)

    /**
     * A dialog is drawn only when its flag is true and its employee is non-null, and both are
     * reset together on cancel or success.
     */
    private var showEditDialog by mutableStateOf(false)
    private var employeeBeingEdited by mutableStateOf<Employee?>(null)

    private var showDeleteDialog by mutableStateOf(false)
    private var employeeBeingDeleted by mutableStateOf<Employee?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        databaseHelper = DatabaseHelper(this)
        backendService = BackendService(this)
        // Local rows are read before the first composition so the list is filled while the backend
        // refresh is still pending.
        loadEmployees()

        setContent {
            MaterialTheme {
                ManageEmployeesScreen(
                    employees = employees,
                    isAuthorized = isAuthorized,
                    authStatus = authStatus,
                    isVerifyingFingerprint = false,
                    isRegisteringFingerprint = false,
                    onBack = { finish() },
                    onPasswordSubmit = { password -> unlockWithPassword(password) },
                    onFingerprintTap = { },
                    onAddEmployee = {
                        startActivity(Intent(this, EnrollmentActivity::class.java))
                    },
                    onRegisterFingerprint = { employee ->
                        val intent = Intent(this, EnrollmentActivity::class.java)
                        intent.putExtra("employee_id", employee.id)
                        intent.putExtra("employee_name", employee.name)
                        intent.putExtra("face_register_only", true)
                        startActivity(intent)
                    },
                    onEdit = { employee ->
                        employeeBeingEdited = employee
                        showEditDialog = true
                    },
                    onDelete = { employee ->
                        employeeBeingDeleted = employee
                        showDeleteDialog = true
                    }
                )

                if (showEditDialog) {
                    employeeBeingEdited?.let { employee ->
                        EditEmployeeDialog(
                            employee = employee,
                            onCancel = { showEditDialog = false; employeeBeingEdited = null },
                            onSave = { updatedId, updatedName -> updateEmployee(employee, updatedId, updatedName) },
                            onRegisterFingerprint = {
                                val intent = Intent(this, EnrollmentActivity::class.java)
                                intent.putExtra("employee_id", employee.id)
                                intent.putExtra("employee_name", employee.name)
                                intent.putExtra("face_register_only", true)
                                startActivity(intent)
                            }
                        )
                    }
                }

                if (showDeleteDialog) {
                    employeeBeingDeleted?.let { employee ->
                        ConfirmDeleteDialog(
                            employee = employee,
                            onCancel = { showDeleteDialog = false; employeeBeingDeleted = null },
                            onConfirm = { deleteEmployee(employee) }
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from EnrollmentActivity, so an employee added
        // there appears after the refresh.
        refreshEmployeesFromBackend()
    }

    private fun loadEmployees() {
        // The helper's attendance-row step runs before each read, so every reload, including those
        // after update and delete, repeats it.
        databaseHelper.ensureAttendanceRowsUpToToday()
        employees = databaseHelper.getAllEmployees()
    }

    private fun refreshEmployeesFromBackend() {
        backendScope.launch {
            try {
                backendService.refreshEmployees(databaseHelper)
            } catch (ex: Exception) {
                Log.e("ManageEmployeesActivity", "Backend employee refresh failed", ex)
            }
            // The reload runs whether or not the refresh threw, so a network failure still shows
            // the current local rows.
            runOnUiThread { loadEmployees() }
        }
    }

    private fun unlockWithPassword(password: String) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // When no password is stored, or the stored value is null, the companion default is
        // compared instead.
        val savedPassword = prefs.getString(KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD)
            ?: DEFAULT_ADMIN_PASSWORD

        // The comparison is exact and case-sensitive with no trimming, so a trailing space fails.
        if (password == savedPassword) {
            isAuthorized = true
            authStatus = ""
        } else {
            // isAuthorized is not reset here, so a wrong entry after a successful unlock keeps the
            // screen open.
            authStatus = "Incorrect admin password"
        }
    }

    private fun updateEmployee(employee: Employee, newId: String, newName: String) {
        // Inputs are trimmed before validation, so "  " counts as empty and " E1 " is saved as
        // "E1".
        val trimmedId = newId.trim()
        val trimmedName = newName.trim()
        if (trimmedId.isEmpty() || trimmedName.isEmpty()) {
            Toast.makeText(this, "Employee ID and name are required", Toast.LENGTH_SHORT).show()
            return
        }

        backendScope.launch {
            try {
                // The old id is passed with the new values, so the id itself can be changed. On
                // failure the dialog stays open, letting the user retry.
                backendService.updateEmployee(employee.id, trimmedId, trimmedName, databaseHelper)
                runOnUiThread {
                    loadEmployees()
                    showEditDialog = false
                    employeeBeingEdited = null
                    Toast.makeText(this@ManageEmployeesActivity, "Employee updated", Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {
                Log.e("ManageEmployeesActivity", "Backend update failed", ex)
                runOnUiThread {
                    Toast.makeText(this@ManageEmployeesActivity, "Update failed: ${ex.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun deleteEmployee(employee: Employee) {
        backendScope.launch {
            try {
                backendService.deleteEmployee(employee.id)
            } catch (ex: Exception) {
                Log.e("ManageEmployeesActivity", "Backend delete warning: ${ex.message}", ex)
            }

            // The local delete runs even when the backend call failed
            databaseHelper.deleteEmployeeCompletely(employee.id, false)

            // The dialog closes and success is shown whenever the local delete returns, since any
            // backend error is caught above.
            runOnUiThread {
                loadEmployees()
                showDeleteDialog = false
                employeeBeingDeleted = null
                Toast.makeText(this@ManageEmployeesActivity, "Employee deleted", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * These name the SharedPreferences file and the key that hold the admin password, plus the
     * value used when none is stored.
     */
    companion object {
        private const val PREFS_NAME = "admin_settings"
        private const val KEY_ADMIN_PASSWORD = "admin_password"
        private const val DEFAULT_ADMIN_PASSWORD = "admin123"
    }
}
