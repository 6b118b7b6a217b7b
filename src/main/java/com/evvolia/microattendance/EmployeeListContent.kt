/*
 * Fills a LazyListScope with items, as a function object that can serve directly as a lazy
 * column's content. Each call adds the enrolment card first, then either one empty-state item or
 * one row per employee plus a trailing hint. Row callbacks capture their own employee, so callers
 * receive the employee, not an index.
 */
package com.evvolia.microattendance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** LazyColumn content: enrolment card, then the employee rows (or an empty state) and a trailing item. */
class EmployeeListContent(
    private val employees: List<Employee>,
    private val onEnroll: () -> Unit,
    private val dirty: Int,
    private val onFaceRegister: (Employee) -> Unit,
    private val onEdit: (Employee) -> Unit,
    private val onDelete: (Employee) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The card receives the same employee list as the rows, along with the dirty
                // count.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) { EnrollCardContent(employees, onEnroll, dirty) }
            }
        }
        if (employees.isEmpty()) {
            listScope.item { EmptyStaffState() }
        } else {
            // Keyed by id so row state follows each employee as the list changes; ids must be
            // unique, since duplicate keys make Compose throw.
            listScope.items(
                items = employees,
                key = { it.id },
            ) { emp ->
                EmployeeRow(
                    employee = emp,
                    onFaceRegister = { onFaceRegister(emp) },
                    onEdit = { onEdit(emp) },
                    onDelete = { onDelete(emp) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Only added when the list is non-empty, so the empty state shows no hint.
            listScope.item { SeeAllHintItem() }
        }
    }
}
