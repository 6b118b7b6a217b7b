/*
 * Fills a lazy list with an "All Employees" entry followed by one entry per employee. Picking any
 * entry reports the choice through the callback and then closes the filter dialog by clearing the
 * shared flag.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

internal class EmployeeListContent(
    private val employees: List<EmployeeItem>,
    private val selectedEmployee: String,
    private val onEmployeeFilterChange: (String) -> Unit,
    private val showFilterDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            EmployeeFilterItem(
                name = "All Employees",
                id = "ALL",
                isSelected = selectedEmployee == "ALL",
                onSelect = {
                    onEmployeeFilterChange("ALL")
                    showFilterDialog.value = false
                }
            )
        }
        // Employees are matched and reported by name, not id, so employees sharing a name are
        // highlighted together and report the same value.
        scope.items(employees) { employee ->
            EmployeeFilterItem(
                name = employee.name,
                id = employee.id,
                isSelected = selectedEmployee == employee.name,
                onSelect = {
                    onEmployeeFilterChange(employee.name)
                    showFilterDialog.value = false
                }
            )
        }
    }
}
