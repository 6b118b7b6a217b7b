/*
 * Stores the attendance app's data in SQLite: employees with fingerprint templates, one attendance
 * row per employee per day, leave requests, deletion tombstones and public holidays. Dates and
 * timestamps created here are Asia/Kolkata text that sorts in time order. Punches go through
 * markAttendance, while ensureAttendanceRowsUpToToday, markHoliday and markLeave write
 * placeholder, holiday and leave rows keyed by employee and date. Server sync methods write rows
 * directly without exporting; addEmployee, markAttendance, applyLeave and the employee edit and
 * delete methods rewrite a JSON snapshot. replacePublicHolidays changes only the holiday table,
 * and the two holiday attendance methods carry the change into attendance rows.
 */
package com.evvolia.microattendance

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every method opens readableDatabase or writableDatabase from the helper, so calls made inside
 * another method's transaction share one connection and see its uncommitted writes. The context
 * also supplies SharedPreferences and the export directories.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "attendance.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. The upgrade
         * steps are keyed to versions 4, 5 and 6, and any value above 6 reaches the
         * drop-and-recreate branch.
         */
        private const val DATABASE_VERSION = 6

        // Table names
        private const val TABLE_EMPLOYEES = "employees"
        private const val TABLE_ATTENDANCE = "attendance"

        // Employee columns
        private const val COL_EMP_ID = "employee_id"
        private const val COL_EMP_NAME = "name"
        private const val COL_EMP_TEMPLATE = "fingerprint_template"
        /**
         * Holds the lowercase hex SHA-256 of the raw template bytes. The UNIQUE constraint on it
         * stops the same template from being stored for two employees.
         */
        private const val COL_EMP_TEMPLATE_HASH = "fingerprint_template_hash"
        private const val COL_EMP_CREATED = "created_at"
        private const val COL_EMP_TIMEZONE = "timezone"
        private const val COL_EMP_SALARY = "monthly_salary"

        // Attendance columns
        private const val COL_ATT_ID = "ID"
        private const val COL_ATT_NAME = "NAME"
        private const val COL_ATT_REACHED = "REACHED"
        private const val COL_ATT_LEFT = "LEFT"
        /**
         * ATTENDANCE is the counted-present flag: 1 when both punches exist, on holiday rows, and
         * on leave rows whose type is exactly "paid"; otherwise 0.
         */
        private const val COL_ATT_ATTENDANCE = "ATTENDANCE"
        private const val COL_ATT_REACHED_TIME = "REACHED_TIME"
        private const val COL_ATT_LEFT_TIME = "LEFT_TIME"
        private const val COL_ATT_DATE = "DATE"
        private const val COL_ATT_IS_HOLIDAY = "IS_HOLIDAY"
        private const val COL_ATT_IS_LEAVE = "IS_LEAVE"
        private const val COL_ATT_LEAVE_TYPE = "LEAVE_TYPE"
        private const val COL_ATT_LEAVE_REMARK = "LEAVE_REMARK"

        // Leaves table
        private const val TABLE_LEAVES = "leaves"
        /**
         * Holds tombstones: one row per removed or renamed employee ID, with the time it was
         * recorded.
         */
        private const val TABLE_DELETED_EMPLOYEES = "deleted_employees"
        private const val TABLE_PUBLIC_HOLIDAYS = "public_holidays"
        private const val COL_LEAVE_ID = "id"
        private const val COL_LEAVE_EMP_ID = "employee_id"
        private const val COL_LEAVE_NAME = "name"
        private const val COL_LEAVE_FROM = "from_date"
        private const val COL_LEAVE_TO = "to_date"
        private const val COL_LEAVE_TYPE = "leave_type"
        private const val COL_LEAVE_REMARK = "remark"
        private const val COL_LEAVE_APPLIED = "applied_at"
        private const val COL_LEAVE_STATUS = "status"
        private const val COL_DELETED_EMPLOYEE_ID = "employee_id"
        private const val COL_DELETED_AT = "deleted_at"
        private const val COL_HOLIDAY_ID = "id"
        private const val COL_HOLIDAY_DATE = "date"
        private const val COL_HOLIDAY_DESCRIPTION = "description"

        /**
         * The SharedPreferences file and key that store the last date on which
         * ensureAttendanceRowsUpToToday finished, so the backfill runs at most once a day.
         */
        private const val PREFS_NAME = "attendance_meta"
        private const val KEY_LAST_ENSURED_DATE = "last_ensured_date"

        // Attendance type constants
        const val ATTENDANCE_TYPE_REACHED = "REACHED"
        const val ATTENDANCE_TYPE_LEFT = "LEFT"
        /**
         * All dates and timestamps produced here are formatted in this zone, so "today" changes at
         * midnight in this zone whatever the device's own zone is.
         */
        private const val TIMEZONE_ID = "Asia/Kolkata"
        private const val EMPLOYEE_ID_PREFIX = "EMP"
        /**
         * The padding is a minimum width: number 7 becomes "EMP0007", while 12345 becomes
         * "EMP12345" with no truncation.
         */
        private const val EMPLOYEE_ID_PADDING = 4

    }

    override fun onCreate(db: SQLiteDatabase) {
        val createEmployeesTable = """
            CREATE TABLE $TABLE_EMPLOYEES (
                $COL_EMP_ID TEXT PRIMARY KEY,
                $COL_EMP_NAME TEXT NOT NULL COLLATE NOCASE UNIQUE,
                $COL_EMP_TEMPLATE TEXT NOT NULL,
                $COL_EMP_TEMPLATE_HASH TEXT NOT NULL UNIQUE,
                $COL_EMP_CREATED TEXT NOT NULL,
                $COL_EMP_TIMEZONE TEXT NOT NULL,
                $COL_EMP_SALARY REAL DEFAULT 0
            )
        """.trimIndent()

        // The composite key allows at most one row per employee per date. Plain inserts of a
        // second row return -1, and markLeave and markHoliday rely on REPLACE and IGNORE conflict
        // handling against this key.
        val createAttendanceTable = """
            CREATE TABLE $TABLE_ATTENDANCE (
                "$COL_ATT_ID" TEXT NOT NULL,
                "$COL_ATT_NAME" TEXT NOT NULL,
                "$COL_ATT_REACHED" INTEGER NOT NULL DEFAULT 0,
                "$COL_ATT_LEFT" INTEGER NOT NULL DEFAULT 0,
                "$COL_ATT_REACHED_TIME" TEXT,
                "$COL_ATT_LEFT_TIME" TEXT,
                "$COL_ATT_DATE" TEXT NOT NULL,
                "$COL_ATT_ATTENDANCE" INTEGER NOT NULL DEFAULT 0,
                "$COL_ATT_IS_HOLIDAY" INTEGER NOT NULL DEFAULT 0,
                "$COL_ATT_IS_LEAVE" INTEGER NOT NULL DEFAULT 0,
                "$COL_ATT_LEAVE_TYPE" TEXT,
                "$COL_ATT_LEAVE_REMARK" TEXT,
                PRIMARY KEY("$COL_ATT_ID", "$COL_ATT_DATE")
            )
        """.trimIndent()

        // Holds one row per leave request covering a whole from-to range; the per-day effect is
        // written separately into the attendance table.
        val createLeavesTable = """
            CREATE TABLE $TABLE_LEAVES (
                $COL_LEAVE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_LEAVE_EMP_ID TEXT NOT NULL,
                $COL_LEAVE_NAME TEXT NOT NULL,
                $COL_LEAVE_FROM TEXT NOT NULL,
                $COL_LEAVE_TO TEXT NOT NULL,
                $COL_LEAVE_TYPE TEXT NOT NULL,
                $COL_LEAVE_REMARK TEXT,
                $COL_LEAVE_APPLIED TEXT NOT NULL,
                $COL_LEAVE_STATUS TEXT NOT NULL DEFAULT 'approved'
            )
        """.trimIndent()

        val createDeletedEmployeesTable = """
            CREATE TABLE $TABLE_DELETED_EMPLOYEES (
                $COL_DELETED_EMPLOYEE_ID TEXT PRIMARY KEY,
                $COL_DELETED_AT TEXT NOT NULL
            )
        """.trimIndent()

        val createPublicHolidaysTable = """
            CREATE TABLE $TABLE_PUBLIC_HOLIDAYS (
                $COL_HOLIDAY_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_HOLIDAY_DATE TEXT NOT NULL UNIQUE,
                $COL_HOLIDAY_DESCRIPTION TEXT NOT NULL
            )
        """.trimIndent()

        // Tables are created before their indexes, since each CREATE INDEX needs its table to
        // exist.
        db.execSQL(createEmployeesTable)
        db.execSQL(createAttendanceTable)
        db.execSQL(createLeavesTable)
        db.execSQL(createDeletedEmployeesTable)
        db.execSQL(createPublicHolidaysTable)

        // The date index serves the per-date lookups and date ordering used by the attendance
        // queries and the backfill.
        db.execSQL("CREATE INDEX idx_attendance_date ON $TABLE_ATTENDANCE(\"$COL_ATT_DATE\")")
        db.execSQL("CREATE INDEX idx_leaves_employee ON $TABLE_LEAVES($COL_LEAVE_EMP_ID)")
        db.execSQL("CREATE INDEX idx_deleted_employees_date ON $TABLE_DELETED_EMPLOYEES($COL_DELETED_AT)")
        db.execSQL("CREATE INDEX idx_public_holidays_date ON $TABLE_PUBLIC_HOLIDAYS($COL_HOLIDAY_DATE)")
    }

    /**
     * Each block runs when the stored version is below its target, so a version 3 database runs
     * all three in order. Every block catches and logs its own exceptions, so a failing statement
     * skips the rest of that block while later blocks still run, and the helper still records the
     * new version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE $TABLE_ATTENDANCE ADD COLUMN \"$COL_ATT_ATTENDANCE\" INTEGER NOT NULL DEFAULT 0")
                // Existing rows get the counted-present flag under the same rule markAttendance
                // uses, so rows with both punches are not left at the default 0.
                db.execSQL("UPDATE $TABLE_ATTENDANCE SET \"$COL_ATT_ATTENDANCE\" = 1 WHERE \"$COL_ATT_REACHED\" = 1 AND \"$COL_ATT_LEFT\" = 1")
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error adding attendance column", e)
            }
        }

        if (oldVersion < 5) {
            try {
                db.execSQL("ALTER TABLE $TABLE_ATTENDANCE ADD COLUMN \"$COL_ATT_IS_HOLIDAY\" INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_ATTENDANCE ADD COLUMN \"$COL_ATT_IS_LEAVE\" INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_ATTENDANCE ADD COLUMN \"$COL_ATT_LEAVE_TYPE\" TEXT")
                db.execSQL("ALTER TABLE $TABLE_ATTENDANCE ADD COLUMN \"$COL_ATT_LEAVE_REMARK\" TEXT")
                // Databases upgraded through this step get the salary column; cursorToEmployee
                // reads 0.0 when the column is absent.
                db.execSQL("ALTER TABLE $TABLE_EMPLOYEES ADD COLUMN $COL_EMP_SALARY REAL DEFAULT 0")

                // IF NOT EXISTS lets this run on a database that already has the table without
                // throwing and skipping the rest of the block.
                val createLeavesTable = """
                    CREATE TABLE IF NOT EXISTS $TABLE_LEAVES (
                        $COL_LEAVE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_LEAVE_EMP_ID TEXT NOT NULL,
                        $COL_LEAVE_NAME TEXT NOT NULL,
                        $COL_LEAVE_FROM TEXT NOT NULL,
                        $COL_LEAVE_TO TEXT NOT NULL,
                        $COL_LEAVE_TYPE TEXT NOT NULL,
                        $COL_LEAVE_REMARK TEXT,
                        $COL_LEAVE_APPLIED TEXT NOT NULL,
                        $COL_LEAVE_STATUS TEXT NOT NULL DEFAULT 'approved'
                    )
                """.trimIndent()
                db.execSQL(createLeavesTable)

                db.execSQL("CREATE INDEX IF NOT EXISTS idx_leaves_employee ON $TABLE_LEAVES($COL_LEAVE_EMP_ID)")
                Log.d("DatabaseHelper", "Successfully upgraded to version 5 with leave management")
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error upgrading to version 5", e)
            }
        }

        if (oldVersion < 6) {
            try {
                val createDeletedEmployeesTable = """
                    CREATE TABLE IF NOT EXISTS $TABLE_DELETED_EMPLOYEES (
                        $COL_DELETED_EMPLOYEE_ID TEXT PRIMARY KEY,
                        $COL_DELETED_AT TEXT NOT NULL
                    )
                """.trimIndent()
                db.execSQL(createDeletedEmployeesTable)

                val createPublicHolidaysTable = """
                    CREATE TABLE IF NOT EXISTS $TABLE_PUBLIC_HOLIDAYS (
                        $COL_HOLIDAY_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_HOLIDAY_DATE TEXT NOT NULL UNIQUE,
                        $COL_HOLIDAY_DESCRIPTION TEXT NOT NULL
                    )
                """.trimIndent()
                db.execSQL(createPublicHolidaysTable)

                db.execSQL("CREATE INDEX IF NOT EXISTS idx_deleted_employees_date ON $TABLE_DELETED_EMPLOYEES($COL_DELETED_AT)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_public_holidays_date ON $TABLE_PUBLIC_HOLIDAYS($COL_HOLIDAY_DATE)")
                Log.d("DatabaseHelper", "Successfully upgraded to version 6 with deletion metadata")
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error upgrading to version 6", e)
            }
        }

        // Drops and recreates every table, losing all data. With DATABASE_VERSION at 6 this
        // condition is false, so the branch runs only when the version is raised above 6.
        if (oldVersion < newVersion && newVersion > 6) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_ATTENDANCE")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_EMPLOYEES")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_LEAVES")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_DELETED_EMPLOYEES")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_PUBLIC_HOLIDAYS")
            onCreate(db)
        }
    }

    /**
     * Deletes every row but keeps the schema, then deletes both export files from the
     * directories the exporters write to.
     */
    fun clearAllData() {
        val db = writableDatabase
        // Attendance and leave rows are removed before employees. The last-ensured date in
        // SharedPreferences is kept, so a same-day call to ensureAttendanceRowsUpToToday still
        // returns 0.
        db.execSQL("DELETE FROM $TABLE_ATTENDANCE")
        db.execSQL("DELETE FROM $TABLE_LEAVES")
        db.execSQL("DELETE FROM $TABLE_EMPLOYEES")
        db.execSQL("DELETE FROM $TABLE_DELETED_EMPLOYEES")
        db.execSQL("DELETE FROM $TABLE_PUBLIC_HOLIDAYS")

        val jsonFile = File(context.filesDir, "attendance_data.json")
        if (jsonFile.exists()) {
            jsonFile.delete()
        }

        // Resolves the directory the same way exportToCsvFile does, falling back to internal
        // storage when external files are unavailable.
        val csvFile = File(context.getExternalFilesDir(null) ?: context.filesDir, "attendance_data.csv")
        if (csvFile.exists()) {
            csvFile.delete()
        }
    }

    /**
     * Finds the highest existing number among IDs matching the prefix and returns the next one.
     * Ordering by the numeric suffix rather than the text keeps EMP10000 above EMP9999. SUBSTR is
     * 1-based, so start index 4 skips "EMP". Example: with EMP0009 and EMP0012 stored, the result
     * is EMP0013. With no matching IDs it is EMP0001. Because only the highest remaining ID
     * counts, deleting the top employee lets its number be issued again.
     */
    fun generateNextEmployeeId(): String {
        val cursor = readableDatabase.rawQuery(
            "SELECT $COL_EMP_ID FROM $TABLE_EMPLOYEES WHERE $COL_EMP_ID LIKE ? ORDER BY CAST(SUBSTR($COL_EMP_ID, ${EMPLOYEE_ID_PREFIX.length + 1}) AS INTEGER) DESC LIMIT 1",
            arrayOf("$EMPLOYEE_ID_PREFIX%")
        )

        val nextNumber = if (cursor.moveToFirst()) {
            val latestId = cursor.getString(0)
            // A suffix that does not parse as an integer counts as 0, so the next number becomes
            // 1.
            val latestNumber = latestId.removePrefix(EMPLOYEE_ID_PREFIX).toIntOrNull() ?: 0
            latestNumber + 1
        } else {
            1
        }

        cursor.close()

        return EMPLOYEE_ID_PREFIX + nextNumber.toString().padStart(EMPLOYEE_ID_PADDING, '0')
    }

    /**
     * Stores the trimmed name, the template as Base64 text and its hash, with the creation time
     * and zone; salary takes its column default of 0. Insert returns -1, and the method false, on
     * a duplicate ID, a case-insensitive duplicate name or a duplicate template hash. Only a
     * successful insert rewrites the JSON snapshot.
     */
    fun addEmployee(employeeId: String, name: String, template: ByteArray): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_EMP_ID, employeeId)
            put(COL_EMP_NAME, name.trim())
            put(COL_EMP_TEMPLATE, Base64.encodeToString(template, Base64.NO_WRAP))
            put(COL_EMP_TEMPLATE_HASH, sha256(template))
            put(COL_EMP_CREATED, getCurrentKolkataTimestamp())
            put(COL_EMP_TIMEZONE, TIMEZONE_ID)
        }

        val result = db.insert(TABLE_EMPLOYEES, null, values) != -1L
        if (result) exportToJsonFile()
        return result
    }

    /**
     * The input is trimmed the same way addEmployee trims before storing, and the column's NOCASE
     * collation makes the match case-insensitive.
     */
    fun isEmployeeNameTaken(name: String): Boolean {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_EMPLOYEES,
            arrayOf(COL_EMP_ID),
            "$COL_EMP_NAME = ?",
            arrayOf(name.trim()),
            null, null, null
        )

        val exists = cursor.moveToFirst()
        cursor.close()
        return exists
    }

    /**
     * Returns null when no row has this exact ID. The template is decoded back from Base64 by
     * cursorToEmployee.
     */
    fun getEmployee(employeeId: String): Employee? {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_EMPLOYEES,
            null,
            "$COL_EMP_ID = ?",
            arrayOf(employeeId),
            null, null, null
        )

        val employee = if (cursor.moveToFirst()) {
            cursorToEmployee(cursor)
        } else null

        cursor.close()
        return employee
    }

    fun getAllEmployees(): List<Employee> {
        val employees = mutableListOf<Employee>()
        val db = readableDatabase
        // Sorted by name, which uses the column's NOCASE collation.
        val cursor = db.query(TABLE_EMPLOYEES, null, null, null, null, null, COL_EMP_NAME)

        while (cursor.moveToNext()) {
            employees.add(cursorToEmployee(cursor))
        }

        cursor.close()
        return employees
    }

    /**
     * Trims the input before an exact, case-sensitive ID match, as updateEmployee does with the
     * new ID.
     */
    fun isEmployeeIdTaken(employeeId: String): Boolean {
        val cursor = readableDatabase.query(
            TABLE_EMPLOYEES,
            arrayOf(COL_EMP_ID),
            "$COL_EMP_ID = ?",
            arrayOf(employeeId.trim()),
            null,
            null,
            null
        )

        val exists = cursor.moveToFirst()
        cursor.close()
        return exists
    }

    /**
     * Excludes the employee being edited, so keeping one's own name, or changing only its letter
     * case, is not a conflict.
     */
    fun isEmployeeNameTakenForOther(name: String, excludedEmployeeId: String): Boolean {
        val cursor = readableDatabase.query(
            TABLE_EMPLOYEES,
            arrayOf(COL_EMP_ID),
            "$COL_EMP_NAME = ? AND $COL_EMP_ID != ?",
            arrayOf(name.trim(), excludedEmployeeId),
            null,
            null,
            null
        )

        val exists = cursor.moveToFirst()
        cursor.close()
        return exists
    }

    /**
     * Checks only the stored public holiday table; isHolidayDate also consults HolidayUtils.
     */
    fun isPublicHoliday(date: String): Boolean {
        val cursor = readableDatabase.query(
            TABLE_PUBLIC_HOLIDAYS,
            arrayOf(COL_HOLIDAY_ID),
            "$COL_HOLIDAY_DATE = ?",
            arrayOf(date),
            null,
            null,
            null
        )

        val exists = cursor.moveToFirst()
        cursor.close()
        return exists
    }

    fun isHolidayDate(date: String): Boolean {
        return HolidayUtils.isHoliday(date) || isPublicHoliday(date)
    }

    /**
     * A date that HolidayUtils.isHoliday reports takes its remark from HolidayUtils, even if a
     * stored public holiday exists for the same date. Returns an empty string when neither source
     * has the date.
     */
    fun getHolidayRemarkForDate(date: String): String {
        if (HolidayUtils.isHoliday(date)) {
            return HolidayUtils.getHolidayRemark(date)
        }

        val cursor = readableDatabase.query(
            TABLE_PUBLIC_HOLIDAYS,
            arrayOf(COL_HOLIDAY_DESCRIPTION),
            "$COL_HOLIDAY_DATE = ?",
            arrayOf(date),
            null,
            null,
            null
        )

        val remark = if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        cursor.close()
        return remark
    }

    /**
     * Backfills one attendance row per employee for every day since that employee's last row up to
     * today (or creation date) through today. It runs at most once per Kolkata calendar day, gated by the date
     * stored in SharedPreferences. Returns the number of rows actually inserted.
     */
    fun ensureAttendanceRowsUpToToday(): Int {
        // The prefs check, the range end and the stored marker all use this one value, so a run
        // crossing midnight still completes against the date it started with.
        val today = getCurrentKolkataDate()
        var insertedRows = 0
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_LAST_ENSURED_DATE, null) == today) {
            return 0
        }
        val db = writableDatabase
        val allEmployees = getAllEmployees()

        // With no employees the day is still marked done, so employees added later that day get no
        // backfill until the next day.
        if (allEmployees.isEmpty()) {
            prefs.edit().putString(KEY_LAST_ENSURED_DATE, today).apply()
            return 0
        }

        // All inserts for all employees commit together. If anything throws, everything rolls back
        // and the prefs marker is not written, so the next call retries the full backfill.
        db.beginTransaction()
        try {
            for (employee in allEmployees) {
                // Starts the day after the newest stored date up to today for this employee, so
                // earlier gaps are never refilled and rows already stored for future days (holidays,
                // leave) do not hide the days before them. With no such rows, it starts from the
                // date part of createdAt ("yyyy-MM-dd HH:mm:ss" up to the space), falling back to
                // today.
                val startDate = run {
                    // Rows dated after today are excluded from MAX, so a leave or holiday row
                    // written ahead of time does not move the start past the days before it.
                    val cursor = db.rawQuery(
                        "SELECT MAX(\"$COL_ATT_DATE\") FROM $TABLE_ATTENDANCE WHERE \"$COL_ATT_ID\" = ? AND \"$COL_ATT_DATE\" <= ?",
                        arrayOf(employee.id, today)
                    )

                    try {
                        if (cursor.moveToFirst()) {
                            val latestAttendanceDate = cursor.getString(0)
                            if (!latestAttendanceDate.isNullOrBlank()) {
                                incrementDate(latestAttendanceDate)
                            } else {
                                employee.createdAt.substringBefore(" ").ifBlank { today }
                            }
                        } else {
                            employee.createdAt.substringBefore(" ").ifBlank { today }
                        }
                    } finally {
                        cursor.close()
                    }
                }

                // An empty range means nothing is missing for this employee.
                val missingDates = HolidayUtils.getDatesInRange(startDate, today)
                if (missingDates.isEmpty()) continue

                for (missingDate in missingDates) {
                    // Holiday days are stored as present with the holiday remark. Other days
                    // become absent rows with no punches. Empty strings are written instead of
                    // nulls, so readers need no null checks.
                    val isHoliday = isHolidayDate(missingDate)
                    val holidayRemark = if (isHoliday) getHolidayRemarkForDate(missingDate) else ""
                    val values = ContentValues().apply {
                        put(COL_ATT_ID, employee.id)
                        put(COL_ATT_NAME, employee.name)
                        put(COL_ATT_DATE, missingDate)
                        put(COL_ATT_REACHED, 0)
                        put(COL_ATT_LEFT, 0)
                        put(COL_ATT_REACHED_TIME, "")
                        put(COL_ATT_LEFT_TIME, "")
                        if (isHoliday) {
                            put(COL_ATT_IS_HOLIDAY, 1)
                            put(COL_ATT_ATTENDANCE, 1)
                            put(COL_ATT_LEAVE_REMARK, holidayRemark)
                        } else {
                            put(COL_ATT_IS_HOLIDAY, 0)
                            put(COL_ATT_ATTENDANCE, 0)
                            put(COL_ATT_LEAVE_REMARK, "")
                        }
                        put(COL_ATT_IS_LEAVE, 0)
                        put(COL_ATT_LEAVE_TYPE, "")
                    }

                    // Only successful inserts are counted. An insert that hits an existing row for
                    // the same employee and date returns -1 and is skipped without failing the
                    // transaction.
                    if (db.insert(TABLE_ATTENDANCE, null, values) != -1L) {
                        insertedRows++
                    }
                }
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Written only after the transaction commits, so a failed run does not block a retry the
        // same day.
        prefs.edit().putString(KEY_LAST_ENSURED_DATE, today).apply()

        return insertedRows
    }

    /**
     * Records a REACHED or LEFT punch for today. Returns false for an unknown employee or when
     * that punch already exists today. The type is upper-cased, so "reached" behaves like
     * "REACHED".
     */
    fun markAttendance(employeeId: String, attendanceType: String): Boolean {
        val employee = getEmployee(employeeId) ?: return false
        val db = writableDatabase
        val currentDate = getCurrentKolkataDate()
        val currentTimestamp = getCurrentKolkataTimestamp()
        val normalizedType = attendanceType.uppercase(Locale.ROOT)

        val existingRecord = getAttendanceRecord(employeeId, currentDate)
        val result = if (existingRecord == null) {
            val newReached = if (normalizedType == ATTENDANCE_TYPE_REACHED) 1 else 0
            val newLeft = if (normalizedType == ATTENDANCE_TYPE_LEFT) 1 else 0
            // A new row has at most one punch, so it starts with attendance 0.
            val newAttendance = if (newReached == 1 && newLeft == 1) 1 else 0

            val values = ContentValues().apply {
                put(COL_ATT_ID, employee.id)
                put(COL_ATT_NAME, employee.name)
                put(COL_ATT_REACHED, newReached)
                put(COL_ATT_LEFT, newLeft)
                put(COL_ATT_REACHED_TIME, if (normalizedType == ATTENDANCE_TYPE_REACHED) currentTimestamp else "")
                put(COL_ATT_LEFT_TIME, if (normalizedType == ATTENDANCE_TYPE_LEFT) currentTimestamp else "")
                put(COL_ATT_DATE, currentDate)
                put(COL_ATT_ATTENDANCE, newAttendance)
            }
            val rowId = db.insert(TABLE_ATTENDANCE, null, values)
            Log.d("DatabaseHelper", "INSERT attendance for ${employee.id} on $currentDate: rowId=$rowId, attendance=$newAttendance")
            rowId != -1L
        } else {
            // A repeat punch of the same type leaves the stored time unchanged and returns false.
            val alreadyMarked = when (normalizedType) {
                ATTENDANCE_TYPE_REACHED -> existingRecord.reached == 1
                ATTENDANCE_TYPE_LEFT -> existingRecord.left == 1
                else -> false
            }

            if (alreadyMarked) {
                false
            } else {
                val newReached = if (normalizedType == ATTENDANCE_TYPE_REACHED) 1 else existingRecord.reached
                val newLeft = if (normalizedType == ATTENDANCE_TYPE_LEFT) 1 else existingRecord.left
                // Combines the new punch with the stored one. Example: a row holding REACHED from
                // the morning, given LEFT, ends with both flags at 1, the current time in
                // LEFT_TIME, and attendance 1.
                val newAttendance = if (newReached == 1 && newLeft == 1) 1 else 0

                val values = ContentValues().apply {
                    put(COL_ATT_NAME, employee.name)
                    if (normalizedType == ATTENDANCE_TYPE_REACHED) {
                        put(COL_ATT_REACHED, 1)
                        put(COL_ATT_REACHED_TIME, currentTimestamp)
                    } else {
                        put(COL_ATT_LEFT, 1)
                        put(COL_ATT_LEFT_TIME, currentTimestamp)
                    }
                    put(COL_ATT_ATTENDANCE, newAttendance)
                }
                val rowsUpdated = db.update(
                    TABLE_ATTENDANCE,
                    values,
                    "\"$COL_ATT_ID\" = ? AND \"$COL_ATT_DATE\" = ?",
                    arrayOf(employeeId, currentDate)
                )
                Log.d("DatabaseHelper", "UPDATE attendance for $employeeId on $currentDate: rows=$rowsUpdated, attendance=$newAttendance")
                rowsUpdated > 0
            }
        }

        // Only a successful insert or update rewrites the JSON snapshot.
        if (result) exportToJsonFile()
        return result
    }

    fun hasAttendanceForToday(employeeId: String, attendanceType: String): Boolean {
        val record = getAttendanceRecord(employeeId, getCurrentKolkataDate()) ?: return false
        val normalizedType = attendanceType.uppercase(Locale.ROOT)

        // REACHED checks the reached flag; any other type checks the left flag.
        return when (normalizedType) {
            ATTENDANCE_TYPE_REACHED -> record.reached == 1
            else -> record.left == 1
        }
    }

    fun getTodayAttendance(): List<AttendanceRecord> {
        return getAttendanceByDate(getCurrentKolkataDate())
    }

    /**
     * Sorts newest date first, then within a date by the latest punch time. NULLIF turns empty
     * strings into null, so COALESCE takes LEFT_TIME, then REACHED_TIME, then the date. Timestamps
     * are "yyyy-MM-dd HH:mm:ss" text, so text order is time order. A row with no punches falls
     * back to the shorter date string, which sorts below that day's timestamps and so comes last.
     */
    fun getAllAttendance(): List<AttendanceRecord> {
        val records = mutableListOf<AttendanceRecord>()
        val db = readableDatabase
        val cursor = db.query(
            TABLE_ATTENDANCE,
            null,
            null,
            null,
            null,
            null,
            "\"$COL_ATT_DATE\" DESC, COALESCE(NULLIF(\"$COL_ATT_LEFT_TIME\", ''), NULLIF(\"$COL_ATT_REACHED_TIME\", ''), \"$COL_ATT_DATE\") DESC"
        )

        while (cursor.moveToNext()) {
            records.add(cursorToAttendanceRecord(cursor))
        }

        cursor.close()
        Log.d("DatabaseHelper", "getAllAttendance: fetched ${records.size} records")
        return records
    }

    /**
     * Uses the same within-day ordering as getAllAttendance: the latest punch first, rows with no
     * punches last.
     */
    fun getAttendanceByDate(date: String): List<AttendanceRecord> {
        val records = mutableListOf<AttendanceRecord>()
        val db = readableDatabase
        val cursor = db.query(
            TABLE_ATTENDANCE,
            null,
            "\"$COL_ATT_DATE\" = ?",
            arrayOf(date),
            null,
            null,
            "COALESCE(NULLIF(\"$COL_ATT_LEFT_TIME\", ''), NULLIF(\"$COL_ATT_REACHED_TIME\", ''), \"$COL_ATT_DATE\") DESC"
        )

        while (cursor.moveToNext()) {
            records.add(cursorToAttendanceRecord(cursor))
        }

        cursor.close()
        return records
    }

    fun getCurrentKolkataDate(): String {
        return formatNow("yyyy-MM-dd")
    }

    private fun getCurrentKolkataTimestamp(): String {
        return formatNow("yyyy-MM-dd HH:mm:ss")
    }

    /**
     * The composite key means this finds at most one row.
     */
    fun getAttendanceRecord(employeeId: String, date: String): AttendanceRecord? {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_ATTENDANCE,
            null,
            "\"$COL_ATT_ID\" = ? AND \"$COL_ATT_DATE\" = ?",
            arrayOf(employeeId, date),
            null, null, null
        )

        val record = if (cursor.moveToFirst()) {
            cursorToAttendanceRecord(cursor)
        } else null

        cursor.close()
        return record
    }

    /**
     * A plain insert that fails with false when a row for the same employee and date already
     * exists, so an existing row has to be changed with updateAttendanceFromServer. The attendance
     * default is computed from the reached and left arguments. It does not rewrite the JSON
     * snapshot.
     */
    fun insertAttendanceFromServer(
        employeeId: String,
        name: String,
        reached: Int,
        left: Int,
        reachedTime: String,
        leftTime: String,
        date: String,
        attendanceValue: Int = if (reached == 1 && left == 1) 1 else 0,
        isHoliday: Boolean = false,
        isLeave: Boolean = false,
        leaveType: String = "",
        remark: String = ""
    ): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_ATT_ID, employeeId)
            put(COL_ATT_NAME, name)
            put(COL_ATT_REACHED, reached)
            put(COL_ATT_LEFT, left)
            put(COL_ATT_REACHED_TIME, reachedTime)
            put(COL_ATT_LEFT_TIME, leftTime)
            put(COL_ATT_DATE, date)
            put(COL_ATT_ATTENDANCE, attendanceValue)
            put(COL_ATT_IS_HOLIDAY, if (isHoliday) 1 else 0)
            put(COL_ATT_IS_LEAVE, if (isLeave) 1 else 0)
            put(COL_ATT_LEAVE_TYPE, leaveType)
            put(COL_ATT_LEAVE_REMARK, remark)
        }

        val rowId = db.insert(TABLE_ATTENDANCE, null, values)
        Log.d("DatabaseHelper", "INSERT attendance from server for $employeeId on $date: rowId=$rowId, attendance=$attendanceValue")
        return rowId != -1L
    }

    fun updateAttendanceFromServer(
        employeeId: String,
        date: String,
        reached: Int,
        left: Int,
        reachedTime: String,
        leftTime: String,
        attendanceValue: Int = if (reached == 1 && left == 1) 1 else 0,
        isHoliday: Boolean = false,
        isLeave: Boolean = false,
        leaveType: String = "",
        remark: String = ""
    ): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_ATT_REACHED, reached)
            put(COL_ATT_LEFT, left)
            // A stored time is replaced only when the incoming flag is 1 and the incoming time is
            // non-empty, so a copy with a blank time keeps the local one. The flags themselves and
            // the leave and holiday fields are always overwritten; the name is never changed.
            if (reached == 1 && reachedTime.isNotEmpty()) put(COL_ATT_REACHED_TIME, reachedTime)
            if (left == 1 && leftTime.isNotEmpty()) put(COL_ATT_LEFT_TIME, leftTime)
            put(COL_ATT_ATTENDANCE, attendanceValue)
            put(COL_ATT_IS_HOLIDAY, if (isHoliday) 1 else 0)
            put(COL_ATT_IS_LEAVE, if (isLeave) 1 else 0)
            put(COL_ATT_LEAVE_TYPE, leaveType)
            put(COL_ATT_LEAVE_REMARK, remark)
        }

        val rowsUpdated = db.update(
            TABLE_ATTENDANCE,
            values,
            "\"$COL_ATT_ID\" = ? AND \"$COL_ATT_DATE\" = ?",
            arrayOf(employeeId, date)
        )
        Log.d("DatabaseHelper", "UPDATE attendance from server for $employeeId on $date: rows=$rowsUpdated, attendance=$attendanceValue")

        // Returns false when no row matches the employee and date.
        return rowsUpdated > 0
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
     * Locale.US keeps ASCII digits whatever the device locale is.
     */
    private fun formatNow(pattern: String): String {
        val formatter = SimpleDateFormat(pattern, Locale.US)
        formatter.timeZone = TimeZone.getTimeZone(TIMEZONE_ID)
        return formatter.format(Date())
    }

    /**
     * Moves a "yyyy-MM-dd" string one calendar day forward in the same zone, rolling over month
     * and year ends. Example: yyyy-01-31 becomes yyyy-02-01, and yyyy-12-31 becomes the next
     * year's January 1.
     */
    private fun incrementDate(date: String): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone(TIMEZONE_ID)
        val parsedDate = formatter.parse(date) ?: return date
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_ID)).apply {
            time = parsedDate
            add(Calendar.DAY_OF_MONTH, 1)
        }
        return formatter.format(calendar.time)
    }

    /**
     * getColumnIndex returns -1 for a missing column, which is how a table without the salary
     * column reads as 0.0. Template text is decoded back to the raw bytes that were hashed.
     */
    private fun cursorToEmployee(cursor: Cursor): Employee {
        // Try to get salary column, default to 0 if not available
        val salaryIndex = cursor.getColumnIndex(COL_EMP_SALARY)
        return Employee(
            id = cursor.getString(cursor.getColumnIndexOrThrow(COL_EMP_ID)),
            name = cursor.getString(cursor.getColumnIndexOrThrow(COL_EMP_NAME)),
            fingerprintTemplate = Base64.decode(
                cursor.getString(cursor.getColumnIndexOrThrow(COL_EMP_TEMPLATE)),
                Base64.NO_WRAP
            ),
            createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_EMP_CREATED)),
            timezone = cursor.getString(cursor.getColumnIndexOrThrow(COL_EMP_TIMEZONE)),
            monthlySalary = if (salaryIndex >= 0) cursor.getDouble(salaryIndex) else 0.0
        )
    }

    private fun cursorToAttendanceRecord(cursor: Cursor): AttendanceRecord {
        val reached = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_REACHED))
        val left = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_LEFT))
        // When the ATTENDANCE column is absent, the flag is derived from the punches with the same
        // both-punches rule.
        val attendanceIndex = cursor.getColumnIndex(COL_ATT_ATTENDANCE)

        val attendance = if (attendanceIndex >= 0) {
            cursor.getInt(attendanceIndex)
        } else {
            if (reached == 1 && left == 1) 1 else 0
        }

        return AttendanceRecord(
            id = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_ID)),
            name = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_NAME)),
            reached = reached,
            left = left,
            reachedTime = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_REACHED_TIME)) ?: "",
            leftTime = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_LEFT_TIME)) ?: "",
            date = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_DATE)),
            attendance = attendance,
            isHoliday = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_IS_HOLIDAY)) == 1,
            isLeave = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_IS_LEAVE)) == 1,
            leaveType = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_LEAVE_TYPE)) ?: "",
            remark = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_LEAVE_REMARK)) ?: ""
        )
    }

    /**
     * Produces 64 lowercase hex characters. "%02x" applied to a Byte prints its unsigned two-digit
     * value, so a byte of -1 becomes "ff" with a leading zero kept for small values.
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Rewrites the whole JSON snapshot, templates included as Base64, on every call. It is written
     * to the app's internal storage, which other apps cannot read. Returns the file path, or null
     * when anything throws.
     */
    fun exportToJsonFile(): String? {
        return try {
            val root = JSONObject()

            val employeesArray = JSONArray()
            // Reloads all employees and all attendance on each call, so the cost grows with table
            // size. Attendance follows getAllAttendance's newest-first order.
            getAllEmployees().forEach { employee ->
                employeesArray.put(JSONObject().apply {
                    put("id", employee.id)
                    put("name", employee.name)
                    put("fingerprintTemplate", Base64.encodeToString(employee.fingerprintTemplate, Base64.NO_WRAP))
                    put("createdAt", employee.createdAt)
                    put("timezone", employee.timezone)
                    put("monthlySalary", employee.monthlySalary)
                })
            }
            root.put("employees", employeesArray)

            val attendanceArray = JSONArray()
            getAllAttendance().forEach { record ->
                attendanceArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("name", record.name)
                    put("reached", record.reached)
                    put("left", record.left)
                    put("attendance", record.attendance)
                    put("reachedTime", record.reachedTime)
                    put("leftTime", record.leftTime)
                    put("date", record.date)
                    put("isHoliday", record.isHoliday)
                    put("isLeave", record.isLeave)
                    put("leaveType", record.leaveType)
                    put("remark", record.remark)
                })
            }
            root.put("attendance", attendanceArray)

            val outputFile = File(context.filesDir, "attendance_data.json")
            // Pretty-printed with an indent of 4 and overwritten in full, never appended.
            outputFile.writeText(root.toString(4))
            outputFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Writes every attendance row as CSV with a header. Double quotes inside ID, name, leave type
     * and remark are doubled so those quoted fields stay intact, booleans are written as true or
     * false, and the times and date are quoted as stored. Returns the path, or null when anything
     * throws.
     */
    fun exportToCsvFile(): String? {
        return try {
            val csvBuilder = StringBuilder()
            csvBuilder.append("ID,Name,Reached,Left,Attendance,Reached Time,Left Time,Date,Is Holiday,Is Leave,Leave Type,Remark\n")

            getAllAttendance().forEach { record ->
                val safeId = record.id.replace("\"", "\"\"")
                val safeName = record.name.replace("\"", "\"\"")
                csvBuilder.append("\"$safeId\",\"$safeName\",${record.reached},${record.left},${record.attendance},\"${record.reachedTime}\",\"${record.leftTime}\",\"${record.date}\",${record.isHoliday},${record.isLeave},\"${record.leaveType.replace("\"", "\"\"")}\",\"${record.remark.replace("\"", "\"\"")}\"\n")
            }

            // getExternalFilesDir returns null when external storage is unavailable, so the file
            // then goes to internal storage, which is where clearAllData also looks.
            val outputDir = context.getExternalFilesDir(null) ?: context.filesDir
            val outputFile = File(outputDir, "attendance_data.csv")
            outputFile.writeText(csvBuilder.toString())
            outputFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * CONFLICT_REPLACE makes recording the same ID again refresh its timestamp instead of failing.
     * It uses writableDatabase, so inside a caller's transaction it commits or rolls back with
     * that transaction.
     */
    private fun recordDeletedEmployee(employeeId: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_DELETED_EMPLOYEE_ID, employeeId)
            put(COL_DELETED_AT, getCurrentKolkataTimestamp())
        }
        db.insertWithOnConflict(
            TABLE_DELETED_EMPLOYEES,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts a new employee only when a template is supplied, since the template and hash columns
     * are NOT NULL; a new employee without one returns false. For an existing employee it
     * overwrites the name, creation time, zone and salary; with no template supplied it writes
     * back the stored template and its hash. The name is stored as given, untrimmed, and nothing
     * is exported.
     */
    fun upsertEmployeeFromServer(
        employeeId: String,
        name: String,
        template: ByteArray?,
        createdAt: String,
        timezone: String,
        monthlySalary: Double
    ): Boolean {
        val existingEmployee = getEmployee(employeeId)
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_EMP_ID, employeeId)
            put(COL_EMP_NAME, name)
            put(COL_EMP_CREATED, createdAt)
            put(COL_EMP_TIMEZONE, timezone)
            put(COL_EMP_SALARY, monthlySalary)
            if (template != null) {
                put(COL_EMP_TEMPLATE, Base64.encodeToString(template, Base64.NO_WRAP))
                put(COL_EMP_TEMPLATE_HASH, sha256(template))
            }
        }

        if (existingEmployee == null) {
            if (template != null) {
                return db.insert(TABLE_EMPLOYEES, null, values) != -1L
            }
            return false
        }

        if (template == null) {
            values.put(COL_EMP_TEMPLATE, Base64.encodeToString(existingEmployee.fingerprintTemplate, Base64.NO_WRAP))
            values.put(COL_EMP_TEMPLATE_HASH, sha256(existingEmployee.fingerprintTemplate))
        }

        return db.update(
            TABLE_EMPLOYEES,
            values,
            "$COL_EMP_ID = ?",
            arrayOf(employeeId)
        ) > 0
    }

    /**
     * Deletes every stored holiday and inserts the list in one transaction, so readers see either
     * the old set or the new one. A repeated date fails the UNIQUE constraint, and that insert
     * returns -1 silently, keeping the first entry. Attendance rows are not touched here.
     */
    fun replacePublicHolidays(holidays: List<PublicHoliday>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_PUBLIC_HOLIDAYS, null, null)
            holidays.forEach { holiday ->
                val values = ContentValues().apply {
                    put(COL_HOLIDAY_DATE, holiday.date)
                    put(COL_HOLIDAY_DESCRIPTION, holiday.description)
                }
                db.insert(TABLE_PUBLIC_HOLIDAYS, null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Blank or null bounds are ignored, so with no arguments every holiday is returned. Bounds are
     * inclusive, and plain text comparison orders "yyyy-MM-dd" values chronologically.
     */
    fun getPublicHolidays(startDate: String? = null, endDate: String? = null): List<PublicHoliday> {
        val holidays = mutableListOf<PublicHoliday>()
        val db = readableDatabase
        val whereClauses = mutableListOf<String>()
        val whereArgs = mutableListOf<String>()

        if (!startDate.isNullOrBlank()) {
            whereClauses.add("$COL_HOLIDAY_DATE >= ?")
            whereArgs.add(startDate)
        }
        if (!endDate.isNullOrBlank()) {
            whereClauses.add("$COL_HOLIDAY_DATE <= ?")
            whereArgs.add(endDate)
        }

        val selection = if (whereClauses.isEmpty()) null else whereClauses.joinToString(" AND ")
        val selectionArgs = if (whereArgs.isEmpty()) null else whereArgs.toTypedArray()

        val cursor = db.query(
            TABLE_PUBLIC_HOLIDAYS,
            null,
            selection,
            selectionArgs,
            null,
            null,
            "$COL_HOLIDAY_DATE ASC"
        )

        while (cursor.moveToNext()) {
            holidays.add(
                PublicHoliday(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_HOLIDAY_ID)),
                    date = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOLIDAY_DATE)),
                    description = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOLIDAY_DESCRIPTION))
                )
            )
        }

        cursor.close()
        return holidays
    }

    /**
     * Scans rows flagged as holidays whose date is no longer a holiday by either source. Rows with
     * no punches and no leave are deleted. The rest lose the holiday flag and remark, and their
     * attendance is recomputed: 1 for paid leave or both punches, otherwise 0. Example: a former
     * holiday row with only a REACHED punch ends with attendance 0.
     */
    fun reconcileHolidayAttendance() {
        val db = writableDatabase
        val cursor = db.query(
            TABLE_ATTENDANCE,
            arrayOf(COL_ATT_ID, COL_ATT_NAME, COL_ATT_DATE, COL_ATT_REACHED, COL_ATT_LEFT, COL_ATT_IS_HOLIDAY, COL_ATT_IS_LEAVE, COL_ATT_LEAVE_TYPE),
            "\"$COL_ATT_IS_HOLIDAY\" = 1",
            null,
            null,
            null,
            null
        )

        // Deletions are collected and run after the scan, so rows are not deleted from the table
        // while the cursor is still reading it.
        val rowsToDelete = mutableListOf<Pair<String, String>>()
        db.beginTransaction()
        try {
            while (cursor.moveToNext()) {
                val employeeId = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_ID))
                val date = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_DATE))
                val reached = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_REACHED))
                val left = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_LEFT))
                val isLeave = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATT_IS_LEAVE)) == 1
                val leaveType = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATT_LEAVE_TYPE)) ?: ""

                if (!isHolidayDate(date)) {
                    if (reached == 0 && left == 0 && !isLeave) {
                        rowsToDelete.add(employeeId to date)
                    } else {
                        val values = ContentValues().apply {
                            put(COL_ATT_IS_HOLIDAY, 0)
                            put(COL_ATT_LEAVE_REMARK, "")
                            put(COL_ATT_ATTENDANCE, if (isLeave && leaveType == "paid") 1 else if (reached == 1 && left == 1) 1 else 0)
                        }
                        db.update(
                            TABLE_ATTENDANCE,
                            values,
                            "\"$COL_ATT_ID\" = ? AND \"$COL_ATT_DATE\" = ?",
                            arrayOf(employeeId, date)
                        )
                    }
                }
            }

            rowsToDelete.forEach { (employeeId, date) ->
                db.delete(
                    TABLE_ATTENDANCE,
                    "\"$COL_ATT_ID\" = ? AND \"$COL_ATT_DATE\" = ?",
                    arrayOf(employeeId, date)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            // The cursor is closed before the transaction ends, whether the scan finished or
            // threw.
            cursor.close()
            db.endTransaction()
        }
    }

    /**
     * Tries one holiday row for every stored holiday and every employee, such as 200 attempts for
     * 10 holidays and 20 employees. markHoliday ignores conflicts, so a date that already has a
     * row for that employee keeps its punches or leave. Each write is separate, outside any
     * transaction.
     */
    fun applyPublicHolidayAttendanceForAllEmployees() {
        val employees = getAllEmployees()
        val publicHolidays = getPublicHolidays()
        publicHolidays.forEach { holiday ->
            employees.forEach { employee ->
                markHoliday(employee.id, employee.name, holiday.date, holiday.description)
            }
        }
    }

    /**
     * Removes the employee's attendance, leaves and employee row in one transaction, optionally
     * recording a tombstone first. Returns false without writing when the employee is not found.
     * The export runs after setTransactionSuccessful but before endTransaction on the same
     * connection, so the snapshot already excludes the employee. The return inside try still
     * passes through finally, which commits.
     */
    fun deleteEmployeeCompletely(employeeId: String, recordLocalTombstone: Boolean = true): Boolean {
        val db = writableDatabase
        val employee = getEmployee(employeeId) ?: return false

        db.beginTransaction()
        try {
            if (recordLocalTombstone) {
                recordDeletedEmployee(employeeId)
            }

            db.delete(
                TABLE_ATTENDANCE,
                "\"$COL_ATT_ID\" = ?",
                arrayOf(employeeId)
            )

            db.delete(
                TABLE_LEAVES,
                "$COL_LEAVE_EMP_ID = ?",
                arrayOf(employeeId)
            )

            val deletedRows = db.delete(
                TABLE_EMPLOYEES,
                "$COL_EMP_ID = ?",
                arrayOf(employeeId)
            )

            db.setTransactionSuccessful()

            if (deletedRows > 0) {
                exportToJsonFile()
            }

            Log.d("DatabaseHelper", "Deleted employee $employeeId: $deletedRows rows")
            return deletedRows > 0
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Changes an employee's ID and name and carries both into their attendance and leave rows,
     * returning false on blank input, an unknown old ID, a new ID already in use or a name held by
     * another employee. The name check is case-insensitive through NOCASE. A tombstone for the old
     * ID is recorded only when the ID actually changes. Example: renaming EMP0003 to a free
     * EMP0007 records EMP0003 as deleted and moves all its rows.
     */
    fun updateEmployee(oldEmployeeId: String, newEmployeeId: String, newName: String, recordLocalTombstone: Boolean = true): Boolean {
        val normalizedNewId = newEmployeeId.trim()
        val normalizedNewName = newName.trim()

        if (normalizedNewId.isEmpty() || normalizedNewName.isEmpty()) {
            return false
        }

        val existingEmployee = getEmployee(oldEmployeeId) ?: return false
        if (normalizedNewId != oldEmployeeId && isEmployeeIdTaken(normalizedNewId)) {
            return false
        }
        if (isEmployeeNameTakenForOther(normalizedNewName, oldEmployeeId)) {
            return false
        }

        val db = writableDatabase
        db.beginTransaction()
        return try {
            if (recordLocalTombstone && normalizedNewId != oldEmployeeId) {
                recordDeletedEmployee(oldEmployeeId)
            }

            val employeeValues = ContentValues().apply {
                put(COL_EMP_ID, normalizedNewId)
                put(COL_EMP_NAME, normalizedNewName)
            }
            val employeeRowsUpdated = db.update(
                TABLE_EMPLOYEES,
                employeeValues,
                "$COL_EMP_ID = ?",
                arrayOf(oldEmployeeId)
            )

            // Child rows are moved only after the employee row changes. When no employee row is
            // updated, the transaction is left unmarked, so the tombstone written above rolls back
            // too.
            if (employeeRowsUpdated > 0) {
                val attendanceValues = ContentValues().apply {
                    put(COL_ATT_ID, normalizedNewId)
                    put(COL_ATT_NAME, normalizedNewName)
                }
                db.update(
                    TABLE_ATTENDANCE,
                    attendanceValues,
                    "\"$COL_ATT_ID\" = ?",
                    arrayOf(oldEmployeeId)
                )

                val leaveValues = ContentValues().apply {
                    put(COL_LEAVE_EMP_ID, normalizedNewId)
                    put(COL_LEAVE_NAME, normalizedNewName)
                }
                db.update(
                    TABLE_LEAVES,
                    leaveValues,
                    "$COL_LEAVE_EMP_ID = ?",
                    arrayOf(oldEmployeeId)
                )

                db.setTransactionSuccessful()
                exportToJsonFile()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Failed to update employee $oldEmployeeId", e)
            false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces the stored template and hash for one employee. Only a changed row rewrites the JSON
     * snapshot, and an unknown ID returns false.
     */
    fun updateEmployeeTemplate(employeeId: String, template: ByteArray): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_EMP_TEMPLATE, Base64.encodeToString(template, Base64.NO_WRAP))
            put(COL_EMP_TEMPLATE_HASH, sha256(template))
        }
        val rowsUpdated = db.update(
            TABLE_EMPLOYEES,
            values,
            "$COL_EMP_ID = ?",
            arrayOf(employeeId)
        )

        if (rowsUpdated > 0) {
            exportToJsonFile()
        }

        return rowsUpdated > 0
    }

    /**
     * Stores one leave request with status "approved" and the current time as applied time.
     * Returns the new row ID, or -1 when the insert fails.
     */
    fun insertLeave(employeeId: String, name: String, fromDate: String, toDate: String, leaveType: String, remark: String): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_LEAVE_EMP_ID, employeeId)
            put(COL_LEAVE_NAME, name)
            put(COL_LEAVE_FROM, fromDate)
            put(COL_LEAVE_TO, toDate)
            put(COL_LEAVE_TYPE, leaveType)
            put(COL_LEAVE_REMARK, remark)
            put(COL_LEAVE_APPLIED, getCurrentKolkataTimestamp())
            put(COL_LEAVE_STATUS, "approved")
        }

        val rowId = db.insert(TABLE_LEAVES, null, values)
        Log.d("DatabaseHelper", "Inserted leave for $employeeId: $rowId")
        return rowId
    }

    /**
     * Refuses any date that already has a punch. Otherwise CONFLICT_REPLACE overwrites whatever
     * row exists for that employee and date, including an absent placeholder or a holiday row.
     * Only the exact type "paid" counts as present: "unpaid" or "Paid" give attendance 0.
     */
    fun markLeave(employeeId: String, name: String, date: String, leaveType: String, remark: String): Boolean {
        val db = writableDatabase
        val attendanceValue = if (leaveType == "paid") 1 else 0
        val existingRecord = getAttendanceRecord(employeeId, date)
        if (existingRecord != null && (existingRecord.reached == 1 || existingRecord.left == 1)) {
            Log.w("DatabaseHelper", "Skipping leave for $employeeId on $date because attendance already exists")
            return false
        }

        val values = ContentValues().apply {
            put(COL_ATT_ID, employeeId)
            put(COL_ATT_NAME, name)
            put(COL_ATT_DATE, date)
            put(COL_ATT_IS_HOLIDAY, 0)
            put(COL_ATT_IS_LEAVE, 1)
            put(COL_ATT_LEAVE_TYPE, leaveType)
            put(COL_ATT_LEAVE_REMARK, remark)
            put(COL_ATT_ATTENDANCE, attendanceValue)
            put(COL_ATT_REACHED, 0)
            put(COL_ATT_LEFT, 0)
            put(COL_ATT_REACHED_TIME, "")
            put(COL_ATT_LEFT_TIME, "")
        }
        val rowId = db.insertWithOnConflict(
            TABLE_ATTENDANCE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
        Log.d("DatabaseHelper", "Marked leave for $employeeId on $date: $rowId")
        return rowId != -1L
    }

    /**
     * Validates the inputs, expands the range with HolidayUtils.getDatesInRange, and drops dates
     * that HolidayUtils.isHoliday reports and stored public holidays. It then creates one leave
     * request row and marks each remaining day in one transaction. Example: a 7-day range holding
     * 2 holidays, with 1 day already punched, gives 4 applied days, 2 holiday days and 1 skipped
     * day.
     */
    fun applyLeave(
        employeeId: String,
        name: String,
        fromDate: String,
        toDate: String,
        leaveType: String,
        remark: String
    ): LeaveApplicationResult {
        if (fromDate.isBlank() || toDate.isBlank()) {
            return LeaveApplicationResult(false, "From date and to date are required")
        }
        if (remark.isBlank()) {
            return LeaveApplicationResult(false, "Remark is required")
        }

        val datesInRange = HolidayUtils.getDatesInRange(fromDate, toDate)
        if (datesInRange.isEmpty()) {
            return LeaveApplicationResult(false, "Invalid date range")
        }

        val selectedWorkingDates = datesInRange.filterNot { HolidayUtils.isHoliday(it) }
        val workingDatesExcludingPublicHolidays = selectedWorkingDates.filterNot { isPublicHoliday(it) }
        if (workingDatesExcludingPublicHolidays.isEmpty()) {
            return LeaveApplicationResult(false, "Selected range contains holidays only")
        }

        val db = writableDatabase
        db.beginTransaction()
        return try {
            val rowId = insertLeave(employeeId, name, fromDate, toDate, leaveType, remark)
            // Returning here leaves the transaction unmarked, so finally rolls it back.
            if (rowId <= 0) {
                return LeaveApplicationResult(false, "Failed to create leave request")
            }

            var appliedDays = 0
            var skippedAttendanceDays = 0

            // The punch check is repeated here, even though markLeave also refuses such days, so
            // skipped days can be counted separately from failed inserts.
            workingDatesExcludingPublicHolidays.forEach { date ->
                val attendanceRecord = getAttendanceRecord(employeeId, date)
                if (attendanceRecord != null && (attendanceRecord.reached == 1 || attendanceRecord.left == 1)) {
                    skippedAttendanceDays++
                    return@forEach
                }

                if (markLeave(employeeId, name, date, leaveType, remark)) {
                    appliedDays++
                }
            }

            // With no day applied, the transaction is left unmarked, so the leave request row
            // inserted above is rolled back as well.
            if (appliedDays == 0) {
                LeaveApplicationResult(
                    false,
                    if (skippedAttendanceDays > 0) {
                        "Leave not applied because attendance already exists for selected working days"
                    } else {
                        "No leave days could be applied"
                    }
                )
            } else {
                db.setTransactionSuccessful()
                exportToJsonFile()
                LeaveApplicationResult(
                    true,
                    if (skippedAttendanceDays > 0) {
                        "Leave applied for $appliedDays day(s). Skipped $skippedAttendanceDays day(s) with existing attendance."
                    } else {
                        "Leave applied for $appliedDays day(s)."
                    },
                    appliedDays,
                    datesInRange.size - workingDatesExcludingPublicHolidays.size,
                    skippedAttendanceDays
                )
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * CONFLICT_IGNORE leaves any existing row for that employee and date unchanged and returns
     * false. A null description takes the remark from getHolidayRemarkForDate. The row counts as
     * present with no punches.
     */
    fun markHoliday(employeeId: String, name: String, date: String, description: String? = null): Boolean {
        val db = writableDatabase
        val holidayRemark = description ?: getHolidayRemarkForDate(date)
        val values = ContentValues().apply {
            put(COL_ATT_ID, employeeId)
            put(COL_ATT_NAME, name)
            put(COL_ATT_DATE, date)
            put(COL_ATT_IS_HOLIDAY, 1)
            put(COL_ATT_IS_LEAVE, 0)
            put(COL_ATT_LEAVE_TYPE, "")
            put(COL_ATT_LEAVE_REMARK, holidayRemark)
            put(COL_ATT_ATTENDANCE, 1) // Count as present
            put(COL_ATT_REACHED, 0)
            put(COL_ATT_LEFT, 0)
            put(COL_ATT_REACHED_TIME, "")
            put(COL_ATT_LEFT_TIME, "")
        }
        val rowId = db.insertWithOnConflict(TABLE_ATTENDANCE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        return rowId != -1L
    }

    /**
     * A null employeeId returns every leave request. Applied times are timestamp text, so the DESC
     * order puts the newest requests first.
     */
    fun getLeaves(employeeId: String? = null): List<LeaveRecord> {
        val leaves = mutableListOf<LeaveRecord>()
        val db = readableDatabase
        val selection = if (employeeId != null) "$COL_LEAVE_EMP_ID = ?" else null
        val selectionArgs = if (employeeId != null) arrayOf(employeeId) else null

        val cursor = db.query(
            TABLE_LEAVES,
            null,
            selection,
            selectionArgs,
            null,
            null,
            "$COL_LEAVE_APPLIED DESC"
        )

        while (cursor.moveToNext()) {
            leaves.add(cursorToLeaveRecord(cursor))
        }

        cursor.close()
        return leaves
    }

    /**
     * Deletes the employee's leave rows and inserts the given records with their own IDs in one
     * transaction. Each row is stored under the record's own employeeId field, not the parameter.
     * CONFLICT_REPLACE means a supplied ID equal to any existing row's ID replaces that row.
     * Attendance rows are not changed.
     */
    fun replaceLeavesForEmployee(employeeId: String, leaves: List<LeaveRecord>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(
                TABLE_LEAVES,
                "$COL_LEAVE_EMP_ID = ?",
                arrayOf(employeeId)
            )

            leaves.forEach { leave ->
                val values = ContentValues().apply {
                    put(COL_LEAVE_ID, leave.id)
                    put(COL_LEAVE_EMP_ID, leave.employeeId)
                    put(COL_LEAVE_NAME, leave.name)
                    put(COL_LEAVE_FROM, leave.fromDate)
                    put(COL_LEAVE_TO, leave.toDate)
                    put(COL_LEAVE_TYPE, leave.leaveType)
                    put(COL_LEAVE_REMARK, leave.remark)
                    put(COL_LEAVE_APPLIED, leave.appliedAt)
                    put(COL_LEAVE_STATUS, leave.status)
                }
                db.insertWithOnConflict(
                    TABLE_LEAVES,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A null remark is read as an empty string; the other leave columns are NOT NULL.
     */
    private fun cursorToLeaveRecord(cursor: Cursor): LeaveRecord {
        return LeaveRecord(
            id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_LEAVE_ID)),
            employeeId = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_EMP_ID)),
            name = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_NAME)),
            fromDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_FROM)),
            toDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_TO)),
            leaveType = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_TYPE)),
            remark = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_REMARK)) ?: "",
            appliedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_APPLIED)),
            status = cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAVE_STATUS))
        )
    }
}
