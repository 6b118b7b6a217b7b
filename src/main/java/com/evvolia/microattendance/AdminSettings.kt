package com.evvolia.microattendance

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Passcode-locked admin screen. The backend address and API key are shown whether or not it is
 * unlocked, since the passcode itself comes from the backend.
 */
class AdminSettingsActivity : ComponentActivity() {

    internal lateinit var databaseHelper: DatabaseHelper
    private lateinit var backendService: BackendService

    private var enteredPasscode by mutableStateOf("")
    private var isUnlocked by mutableStateOf(false)
    private var isChecking by mutableStateOf(false)
    private var statusMessage by mutableStateOf("")
    private var serverAddress by mutableStateOf("")
    private var apiKey by mutableStateOf("")
    private val showExportDialog = mutableStateOf(false)
    private val showResetDialog = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        databaseHelper = DatabaseHelper(this)
        backendService = BackendService(this)
        serverAddress = backendService.serverAddress
        apiKey = backendService.apiKey

        setContent {
            MaterialTheme {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { finish() }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF0F172A))
                        }
                        Text("Admin Settings", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0F172A))
                    }
                    if (isUnlocked) AdminActions() else PasscodeKeypad()
                    BackendSettings()
                }
                if (showExportDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showExportDialog.value = false },
                        title = { Text("Export to JSON") },
                        text = { Text("Write all employees, attendance and leaves to a JSON file?") },
                        confirmButton = { ConfirmExportButton(this@AdminSettingsActivity, showExportDialog)() },
                        dismissButton = { TextButton(onClick = { showExportDialog.value = false }) { Text("Cancel") } }
                    )
                }
                if (showResetDialog.value) {
                    AlertDialog(
                        onDismissRequest = DismissResetDialogAction(showResetDialog),
                        title = { Text("Reset all data?") },
                        text = { Text("This deletes all employees, attendance, leaves and holidays on this device.") },
                        confirmButton = { ResetDataButton(this@AdminSettingsActivity, showResetDialog)() },
                        dismissButton = { CancelResetButton(showResetDialog)() }
                    )
                }
            }
        }
    }

    @Composable
    private fun SettingsCard(content: @Composable () -> Unit) {
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            shape = RoundedCornerShape(12.dp),
            elevation = CardDefaults.cardElevation(2.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
        }
    }

    @Composable
    private fun PasscodeKeypad() {
        val onNumberClick: (String) -> Unit = { key -> if (!isChecking) enteredPasscode += key }
        SettingsCard {
            Text("Admin passcode", fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
            Text(
                if (enteredPasscode.isEmpty()) "-" else "•".repeat(enteredPasscode.length),
                fontSize = 28.sp, color = Color(0xFF4F46E5)
            )
            if (statusMessage.isNotEmpty()) Text(statusMessage, color = Color(0xFF66739A))
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { key ->
                        OutlinedButton(onClick = KeypadKeyAction(onNumberClick, key), modifier = Modifier.weight(1f)) { Text(key) }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { enteredPasscode = "" }, modifier = Modifier.weight(1f)) { Text("Clear") }
                OutlinedButton(onClick = KeypadZeroAction(onNumberClick), modifier = Modifier.weight(1f)) { Text("0") }
                Button(
                    onClick = { checkPasscode() },
                    enabled = !isChecking && enteredPasscode.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A73E8)),
                    modifier = Modifier.weight(1f)
                ) { Text("Enter") }
            }
        }
    }

    @Composable
    private fun AdminActions() {
        SettingsCard {
            Text("Administration", fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
            listOf(
                "Manage Employees" to ManageEmployeesActivity::class.java,
                "Attendance History" to HistoryActivity::class.java,
                "Apply Leave" to ApplyLeaveActivity::class.java
            ).forEach { (label, target) ->
                Button(
                    onClick = { startActivity(Intent(this@AdminSettingsActivity, target)) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A73E8)),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(label) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                ExportDataButton(this@AdminSettingsActivity, showExportDialog)()
                TextButton(onClick = { showResetDialog.value = true }) { Text("Reset All Data", color = Color(0xFFE34A4A)) }
            }
        }
    }

    @Composable
    private fun BackendSettings() {
        SettingsCard {
            Text("Backend Settings", fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
            OutlinedTextField(
                value = serverAddress, onValueChange = { serverAddress = it },
                label = { Text("Server address") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = apiKey, onValueChange = { apiKey = it },
                label = { Text("API key") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = { saveBackendSettings() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A73E8)),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save Settings") }
        }
    }

    private fun saveBackendSettings() {
        backendService.serverAddress = serverAddress.trim()
        backendService.apiKey = apiKey.trim()
        serverAddress = backendService.serverAddress
        apiKey = backendService.apiKey
        Toast.makeText(this, "Backend settings saved", Toast.LENGTH_SHORT).show()
    }

    /** Fetches the passcode on every attempt; a wrong or unavailable one clears the entry. */
    private fun checkPasscode() {
        val entered = enteredPasscode
        isChecking = true
        statusMessage = "Checking passcode..."
        lifecycleScope.launch {
            val passcode = backendService.fetchAdminPasscode()
            isChecking = false
            enteredPasscode = ""
            when {
                passcode == null -> statusMessage = "Could not get the passcode from the server. Check the backend settings."
                entered == passcode -> {
                    statusMessage = ""
                    isUnlocked = true
                }
                else -> statusMessage = "Incorrect passcode"
            }
        }
    }
}
