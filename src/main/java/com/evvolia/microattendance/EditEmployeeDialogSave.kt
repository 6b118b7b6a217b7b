/*
 * Save callback that forwards the current employee ID and name states to onSave.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class EditEmployeeDialogSave(
    private val onSave: (String, String) -> Unit,
    private val employeeIdState: MutableState<String>,
    private val employeeNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Reads both states at call time, so later edits are included; the ID goes first, then the
        // name.
        onSave(
            employeeIdState.value,
            employeeNameState.value
        )
    }
}
