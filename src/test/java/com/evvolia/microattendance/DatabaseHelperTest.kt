/*
 * Checks DatabaseHelper's rules directly against the Robolectric application, with no server
 * involved: punch limits, backfilled rows, leave ranges, holiday cleanup, renames, exports and
 * date formatting. The helpers add and punch write rows the way server data arrives. They use
 * fixed past dates, so weekday and holiday outcomes are known in advance. Each test builds its own
 * rows and reads them back through the helper's getters.
 */
package com.evvolia.microattendance

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local store's rules on fixed past dates: 2024-03-10 is a Sunday. */
@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val db = DatabaseHelper(RuntimeEnvironment.getApplication())

    /**
     * Every employee gets a 768-byte template filled with seed, created by default on 2024-03-09
     * in Asia/Kolkata.
     */
    private fun add(id: String, name: String, seed: Int, created: String = "2024-03-09 09:00:00") =
        db.upsertEmployeeFromServer(id, name, ByteArray(768) { seed.toByte() }, created, "Asia/Kolkata", 0.0)

    /**
     * The reached time is set only when reached is 1. Attendance is 1 for a holiday and otherwise
     * reached times left, so 1 and 0 give 0 while 1 and 1 give 1. Holidays carry the remark Fair.
     */
    private fun punch(id: String, date: String, reached: Int, left: Int, holiday: Boolean = false) =
        db.insertAttendanceFromServer(id, "Ann", reached, left, if (reached == 1) "$date 09:00:00" else "", "", date,
            attendanceValue = if (holiday) 1 else reached * left, isHoliday = holiday, remark = if (holiday) "Fair" else "")

    @Test
    fun secondPunchOfATypeIsRefusedAndBothMakeAttendance() {
        add("E1", "Ann", 1)
        assertTrue(db.markAttendance("E1", "REACHED"))
        // A second REACHED on the same day returns false.
        assertFalse(db.markAttendance("E1", "REACHED"))
        // Reached alone keeps attendance at 0.
        assertEquals(0, db.getTodayAttendance().single().attendance)
        assertTrue(db.markAttendance("E1", "LEFT"))
        assertFalse(db.markAttendance("E1", "LEFT"))
        // Only both punches together give attendance 1.
        assertEquals(1, db.getTodayAttendance().single().attendance)
    }

    @Test
    fun backfillWritesSundaysAsAttendedOnceADay() {
        add("E1", "Ann", 1)
        // 2024-03-12 becomes a public holiday before the backfill runs.
        db.replacePublicHolidays(listOf(PublicHoliday(date = "2024-03-12", description = "Fest")))
        // a row already stored for a future day does not move the start past today
        db.markHoliday("E1", "Ann", "2099-01-05", "Fest")
        // Backfill starts from the creation date, 2024-03-09, so it writes well over 300 rows up
        // to today.
        assertTrue(db.ensureAttendanceRowsUpToToday() > 300)
        // The public holiday row takes its description as remark.
        assertEquals("Fest", db.getAttendanceRecord("E1", "2024-03-12")!!.remark)
        // 2024-03-10 is a Sunday, written as a holiday counted as attended, with remark Sunday.
        val sunday = db.getAttendanceRecord("E1", "2024-03-10")!!
        assertTrue(sunday.isHoliday)
        assertEquals(1, sunday.attendance)
        assertEquals("Sunday", sunday.remark)
        // A working day with no punch is backfilled with attendance 0.
        assertEquals(0, db.getAttendanceRecord("E1", "2024-03-11")!!.attendance)
        add("E2", "Bob", 2)
        // The backfill runs once a day: a second call returns 0 and writes nothing, even for E2,
        // who was added since, so E2 has no Sunday row.
        assertEquals(0, db.ensureAttendanceRowsUpToToday())
        assertNull(db.getAttendanceRecord("E2", "2024-03-10"))
    }

    @Test
    fun leaveSkipsHolidaysAndPunchedDaysAndNeedsAWorkingDayAndARemark() {
        add("E1", "Ann", 1)
        punch("E1", "2024-03-11", 1, 0)
        // The range holds a Saturday, a Sunday, the punched Monday and a Tuesday, giving 2
        // applied, 1 holiday and 1 skipped day; the Saturday counts as a working day.
        val result = db.applyLeave("E1", "Ann", "2024-03-09", "2024-03-12", "paid", "Trip")
        assertTrue(result.success)
        assertEquals(listOf(2, 1, 1), listOf(result.appliedDays, result.holidayDays, result.skippedDays))
        // A leave day is marked isLeave with attendance 1.
        assertEquals(listOf(true, 1), db.getAttendanceRecord("E1", "2024-03-12")!!.let { listOf(it.isLeave, it.attendance) })
        // No row is written for the Sunday inside the range.
        assertNull(db.getAttendanceRecord("E1", "2024-03-10"))
        // The punched day keeps its row and does not become leave.
        assertFalse(db.getAttendanceRecord("E1", "2024-03-11")!!.isLeave)

        db.replacePublicHolidays(listOf(PublicHoliday(date = "2024-03-16", description = "Fest")))
        // 2024-03-16 is now a public holiday and 2024-03-17 a Sunday, so no working day remains.
        val holidaysOnly = db.applyLeave("E1", "Ann", "2024-03-16", "2024-03-17", "paid", "Trip")
        assertEquals("Selected range contains holidays only", holidaysOnly.message)
        // A remark of a single space counts as missing.
        assertEquals("Remark is required", db.applyLeave("E1", "Ann", "2024-03-13", "2024-03-13", "paid", " ").message)
        // Only the first, successful call stored a leave.
        assertEquals(1, db.getLeaves("E1").size)
    }

    @Test
    fun reconcileClearsOrDeletesRowsWhoseHolidayIsGone() {
        add("E1", "Ann", 1)
        // Rows of two public holidays that are no longer in the table; the Sunday stays.
        db.markHoliday("E1", "Ann", "2024-03-12", "Fest")
        // A punched row flagged as a holiday; the holiday table lists no public holidays in this
        // test.
        punch("E1", "2024-03-13", 1, 0, holiday = true)
        db.markHoliday("E1", "Ann", "2024-03-10")
        db.reconcileHolidayAttendance()
        // An unpunched row whose holiday is gone is deleted.
        assertNull(db.getAttendanceRecord("E1", "2024-03-12"))
        val punched = db.getAttendanceRecord("E1", "2024-03-13")!!
        // A punched row is kept but cleared: no holiday flag, no remark, and attendance 0, since
        // it has reached without left.
        assertEquals(listOf(false, 0, ""), listOf(punched.isHoliday, punched.attendance, punched.remark))
        // 2024-03-10 is still a Sunday, so its row stays a holiday.
        assertTrue(db.getAttendanceRecord("E1", "2024-03-10")!!.isHoliday)
    }

    @Test
    fun renameCarriesIntoAttendanceAndLeavesAndRefusesTakenIdOrName() {
        add("E1", "Ann", 1)
        add("E2", "Bob", 2)
        punch("E1", "2024-03-11", 1, 1)
        db.insertLeave("E1", "Ann", "2024-03-12", "2024-03-12", "paid", "Trip")
        // Renaming to an id already in use returns false.
        assertFalse(db.updateEmployee("E1", "E2", "Cy"))
        // So does a name held by another employee in any letter case, bob against Bob.
        assertFalse(db.updateEmployee("E1", "E3", "bob"))
        assertTrue(db.updateEmployee("E1", "E3", "Cy"))
        assertEquals("Cy", db.getEmployee("E3")!!.name)
        // No attendance row remains under the old id.
        assertNull(db.getAttendanceRecord("E1", "2024-03-11"))
        assertEquals("Cy", db.getAttendanceRecord("E3", "2024-03-11")!!.name)
        assertEquals("Cy", db.getLeaves("E3").single().name)
        // Deleting also removes the employee's attendance and leave rows.
        assertTrue(db.deleteEmployeeCompletely("E3"))
        assertTrue(db.getAttendanceRecord("E3", "2024-03-11") == null && db.getLeaves("E3").isEmpty())
    }

    @Test
    fun csvExportQuotesItsFields() {
        // The name holds quotes and a comma, and the remark a comma, so the export must quote text
        // fields and double inner quotes.
        db.insertAttendanceFromServer("E1", "Ann \"A\", Lee", 1, 0, "2024-03-11 09:00:00", "", "2024-03-11", remark = "a,b")
        // exportToCsvFile returns a file path; lines[1] is the first data row after the header.
        val lines = File(db.exportToCsvFile()!!).readLines()
        assertEquals("\"E1\",\"Ann \"\"A\"\", Lee\",1,0,0,\"2024-03-11 09:00:00\",\"\",\"2024-03-11\",false,false,\"\",\"a,b\"", lines[1])
    }

    @Test
    fun exportsKeepTheStoredAttendanceOfHolidaysAndPaidLeave() {
        // A Sunday holiday row with no punches, stored with attendance 1.
        punch("E1", "2024-03-10", 0, 0, holiday = true)
        // A paid leave day, which also stores attendance 1.
        db.markLeave("E1", "Ann", "2024-03-12", "paid", "Trip")
        // Field 4 is attendance; the plain comma split works only because these rows hold no
        // commas inside quotes.
        val csv = File(db.exportToCsvFile()!!).readLines().drop(1).map { it.split(",")[4] }
        assertEquals(listOf("1", "1"), csv)
        val json = JSONObject(File(db.exportToJsonFile()!!).readText()).getJSONArray("attendance")
        assertEquals(listOf(1, 1), (0 until json.length()).map { json.getJSONObject(it).getInt("attendance") })
    }

    @Test
    fun datesAreStoredInLatinDigitsWhateverTheLocale() {
        val saved = Locale.getDefault()
        // Arabic for Egypt formats numbers with Arabic-Indic digits, so a locale-sensitive
        // formatter would store non-Latin dates.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            add("E1", "Ann", 1)
            assertTrue(db.markAttendance("E1", "REACHED"))
            // LocalDate.toString always writes ISO dates in Latin digits, so it gives the expected
            // value for today in Asia/Kolkata.
            assertEquals(LocalDate.now(ZoneId.of("Asia/Kolkata")).toString(), db.getAllAttendance().single().date)
        } finally {
            // Restored so later tests run in the usual locale.
            Locale.setDefault(saved)
        }
    }
}
