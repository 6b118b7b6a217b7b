/*
 * Builds the admin's employee-management screen and its dialogs in Compose, with no storage
 * access. ManageEmployeesScreen keeps only the typed password itself. It shows a password and
 * fingerprint gate until the caller flips isAuthorized, then a lazy list whose items come from
 * EmployeeListContent. The card, row, empty-state and end-of-list composables are internal pieces
 * for list content. EditEmployeeDialog and ConfirmDeleteDialog are standalone dialogs that report
 * back only through their callbacks.
 */
package com.evvolia.microattendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Locked: password and fingerprint unlock; unlocked: the employee list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageEmployeesScreen(
    employees: List<Employee>,
    isAuthorized: Boolean,
    authStatus: String,
    isVerifyingFingerprint: Boolean,
    isRegisteringFingerprint: Boolean,
    onBack: () -> Unit,
    onPasswordSubmit: (String) -> Unit,
    onFingerprintTap: () -> Unit,
    onAddEmployee: () -> Unit,
    onRegisterFingerprint: (Employee) -> Unit,
    onEdit: (Employee) -> Unit,
    onDelete: (Employee) -> Unit,
) {
    // Scaffold passes the top-bar insets as padding, and both branches apply them first so nothing
    // is drawn under the app bar.
    Scaffold(
        containerColor = Color(0xFFF5F6FA),
        topBar = {
            TopAppBar(
                title = { Text("Manage Employees", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color(0xFF0F172A))
                    }
                },
            )
        },
    ) { padding ->
        if (isAuthorized) {
            // The LazyColumn takes its item builder as the content argument, so every row, header
            // and footer is decided by EmployeeListContent rather than inline here.
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                content = EmployeeListContent(employees, onAddEmployee, 0, onRegisterFingerprint, onEdit, onDelete),
            )
        } else {
            // The password state lives only while the locked branch is composed. Once isAuthorized
            // turns true the typed text is dropped, and a later lock starts with an empty field.
            val password = remember { mutableStateOf("") }
            Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Enter the admin password to manage employees", color = Color(0xFF66739A))
                // PasswordVisualTransformation only masks what is drawn; password.value still
                // holds the plain text that Unlock passes on.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = ManageEmployeesPasswordChanged(password),
                    label = { Text("Admin Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Unlock hands onPasswordSubmit and the password state to ManageEmployeesUnlock.
                // Checking the password and setting isAuthorized or authStatus is left to the
                // caller.
                Button(
                    onClick = ManageEmployeesUnlock(onPasswordSubmit, password),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                ) { Text("Unlock", fontWeight = FontWeight.SemiBold) }
                // authStatus doubles as the error line: an empty string hides it, and any other
                // text shows in the error colour.
                if (authStatus.isNotEmpty()) {
                    Text(authStatus, color = MaterialTheme.colorScheme.error)
                }
                // The button is disabled while isVerifyingFingerprint is true, so repeated taps do
                // not reach onFingerprintTap until the caller clears the flag.
                OutlinedButton(
                    onClick = onFingerprintTap,
                    enabled = !isVerifyingFingerprint,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // Called directly: the class lacks the generic Function3.invoke bridge, so
                    // handing the instance itself to the button fails at run time.
                    FingerprintButtonLabel(isVerifyingFingerprint)(this)
                }
            }
        }
    }
}

/** Staff count and the button that starts enrolment. */
@Composable
internal fun EnrollCardContent(employees: List<Employee>, onEnroll: () -> Unit, dirty: Int) {
    // Lays out a title, the enrolled count and the add button in a padded column with 8dp gaps.
    // The count is employees.size, so every employee passed in is counted.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Staff", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Color(0xFF0F172A))
        Text("${employees.size} employee(s) enrolled", color = Color(0xFF66739A))
        // The button calls onEnroll directly; the card keeps no state of its own.
        Button(
            onClick = onEnroll,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
        ) {
            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text("Add Employee", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Centred two-line notice with no parameters and no callbacks, worded for a list that has no
 * employees.
 */
@Composable
internal fun EmptyStaffState() {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("No employees yet", fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
        Text("Add an employee to enrol their face.", color = Color(0xFF64748B), textAlign = TextAlign.Center)
    }
}

/** One employee: initials, name, id and the register-face, edit and delete actions. */
@Composable
internal fun EmployeeRow(
    employee: Employee,
    onFaceRegister: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and is extended rather than replaced, so an item modifier
    // from a lazy list still applies before the full width and 4dp gap.
    Card(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // 44dp tinted circle whose centred text is EmployeeRowInitials for the name, turned
            // into a String with toString().
            Box(
                Modifier.size(44.dp).background(Color(0xFFE8EAF6), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(EmployeeRowInitials(employee.name).toString(), fontWeight = FontWeight.Bold, color = Color(0xFF1A73E8))
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name column the width left after the circle, spacer and three
            // icon buttons. A long name therefore wraps instead of pushing the actions off the
            // card.
            Column(Modifier.weight(1f)) {
                Text(employee.name, fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
                Text(employee.id, style = MaterialTheme.typography.bodySmall, color = Color(0xFF5F6368))
            }
            // Each action only forwards to its callback; the row itself opens no dialog and
            // deletes nothing.
            IconButton(onClick = onFaceRegister) {
                Icon(Icons.Default.Face, contentDescription = "Register face", tint = Color(0xFF10B981))
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color(0xFF4F46E5))
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFE91E63))
            }
        }
    }
}

/**
 * Fixed, centred footer line in small muted text with 24dp padding all round.
 */
@Composable
internal fun SeeAllHintItem() {
    Text(
        "That's everyone",
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
        color = Color(0xFF94A3B8),
    )
}

/**
 * Edits an employee id and name held in local state. Save hands onSave and both states to
 * EditEmployeeDialogSave. Cancel and an outside dismiss both call onCancel, and the typed values
 * live only inside this dialog.
 */
@Composable
fun EditEmployeeDialog(
    employee: Employee,
    onCancel: () -> Unit,
    onSave: (String, String) -> Unit,
    onRegisterFingerprint: () -> Unit,
) {
    // remember is keyed on the employee, so opening the dialog for a different employee reseeds
    // both fields from that record instead of keeping earlier edits.
    val employeeId = remember(employee) { mutableStateOf(employee.id) }
    val employeeName = remember(employee) { mutableStateOf(employee.name) }
    AlertDialog(
        onDismissRequest = onCancel,
        shape = RoundedCornerShape(28.dp),
        title = { Text("Edit Employee") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // No check is made here on the typed id or name; an empty field is still offered
                // to Save.
                OutlinedTextField(
                    value = employeeId.value,
                    onValueChange = EditEmployeeDialogEmployeeIdChanged(employeeId),
                    label = { Text("Employee ID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = employeeName.value,
                    onValueChange = EditEmployeeDialogEmployeeNameChanged(employeeName),
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Face registration calls onRegisterFingerprint straight away and does not save
                // the edited fields first.
                OutlinedButton(onClick = onRegisterFingerprint, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Face, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Register Face")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = EditEmployeeDialogSave(onSave, employeeId, employeeName),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/**
 * Confirmation dialog whose message names the employee and id and warns that attendance records go
 * too. What deleting actually does is up to onConfirm.
 */
@Composable
fun ConfirmDeleteDialog(employee: Employee, onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside counts as Cancel, so only the red Delete button reaches onConfirm.
    AlertDialog(
        onDismissRequest = onCancel,
        shape = RoundedCornerShape(28.dp),
        title = { Text("Delete Employee") },
        text = { Text("Delete ${employee.name} (${employee.id}) and all of their attendance records?") },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE91E63)),
            ) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
