/*
 * Maps a name to its first character uppercased; empty input yields an empty result.
 */
package com.evvolia.microattendance

internal object EmployeeRowInitials : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.take(1).uppercase()
}
