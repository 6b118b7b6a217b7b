/*
 * Callback that writes each new employee ID string straight into the held Compose state.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class EditEmployeeDialogEmployeeIdChanged(
    private val employeeIdState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        employeeIdState.value = it
    }
}
