/*
 * Direct checks of three helpers that need no server: AttendanceAdapter's row binding,
 * FaceManager's template conversion, cropping and similarity, and HolidayUtils' date ranges and
 * Sunday rule. Each test builds its objects from the Robolectric application and asserts on their
 * direct results.
 */
package com.evvolia.microattendance

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceHolidayAdapterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun adapterBindsARecordIntoItsFourViews() {
        val adapter = AttendanceAdapter()
        adapter.updateRecords(listOf(AttendanceRecord("E1", "Ann", 1, 0, "2024-03-11 09:00:00", "", "2024-03-11")))
        // A RecyclerView creates item views only during measure and layout, so it is sized to
        // exactly 800 by 800 before its first child is read.
        val list = RecyclerView(app).also { it.layoutManager = LinearLayoutManager(app); it.adapter = adapter }
        val exactly = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        list.measure(exactly, exactly)
        list.layout(0, 0, 800, 800)
        val texts = listOf(R.id.tvEmployeeName, R.id.tvEmployeeId, R.id.tvTimestamp, R.id.tvStatus)
            .map { list.getChildAt(0).findViewById<TextView>(it).text.toString() }
        // The empty left time shows as --.
        assertEquals(listOf("Ann", "ID: E1  Date: 2024-03-11", "Reached: 2024-03-11 09:00:00  |  Left: --", "R: 1  L: 0"), texts)
    }

    @Test
    fun faceTemplatesCropsAndSimilarity() {
        val faces = FaceManager(app)
        // Distinct, non-integer values, so any lossy conversion would show.
        val vector = FloatArray(FaceManager.EMBEDDING_SIZE) { it * 0.37f - 20f }
        val bytes = faces.floatArrayToByteArray(vector)
        assertEquals(768, bytes.size)
        // A delta of 0 demands that every float comes back exactly.
        assertArrayEquals(vector, faces.byteArrayToFloatArray(bytes), 0f)
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // One box runs past every edge of the 320 by 240 frame, and the other lies wholly outside
        // it; both must still yield a 112 by 112 crop.
        for (box in listOf(Rect(-40, -30, 400, 300), Rect(500, 400, 600, 500))) {
            val crop = faces.cropAndResizeFace(frame, box)
            assertEquals(listOf(112, 112), listOf(crop.width, crop.height))
        }
        assertEquals(1f, faces.calculateSimilarity(vector, vector), 1e-5f)
        // For (1,0) and (1,1) the cosine is 1 over the square root of 2, about 0.7071.
        assertEquals(0.7071f, faces.calculateSimilarity(floatArrayOf(1f, 0f), floatArrayOf(1f, 1f)), 1e-4f)
    }

    @Test
    fun holidayRangesAndSundays() {
        // The range is inclusive and crosses the leap day of 2024.
        assertEquals(listOf("2024-02-28", "2024-02-29", "2024-03-01"), HolidayUtils.getDatesInRange("2024-02-28", "2024-03-01"))
        // A start after the end gives an empty list.
        assertTrue(HolidayUtils.getDatesInRange("2024-03-02", "2024-03-01").isEmpty())
        // 2024-03-10 is a Sunday and 2024-03-11 a Monday.
        assertTrue(HolidayUtils.isHoliday("2024-03-10"))
        assertFalse(HolidayUtils.isHoliday("2024-03-11"))
    }
}
