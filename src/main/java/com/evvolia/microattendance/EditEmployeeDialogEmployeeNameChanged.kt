/*
 * Callback that stores each new employee name in the held Compose state, replacing any earlier
 * value.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class EditEmployeeDialogEmployeeNameChanged(
    private val employeeNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        employeeNameState.value = it
    }
}
