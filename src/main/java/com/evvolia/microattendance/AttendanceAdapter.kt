/*
 * Displays attendance records in a RecyclerView. updateRecords swaps in a new list and triggers a
 * full rebind, and each row's ViewHolder fills in the name, id and date, the times and the flags,
 * coloring the flag text by status.
 */
package com.evvolia.microattendance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AttendanceAdapter : RecyclerView.Adapter<AttendanceAdapter.ViewHolder>() {

    private var records: List<AttendanceRecord> = emptyList()

    /**
     * Replaces the whole list, and notifyDataSetChanged rebinds every visible row because no
     * per-item change is worked out.
     */
    fun updateRecords(newRecords: List<AttendanceRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_attendance, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(records[position])
    }

    override fun getItemCount(): Int = records.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tvEmployeeName)
        private val tvId: TextView = itemView.findViewById(R.id.tvEmployeeId)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTimestamp)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)

        fun bind(record: AttendanceRecord) {
            tvName.text = record.name
            tvId.text = "ID: ${record.id}  Date: ${record.date}"

            val notReachedText = "--"
            // Blank or whitespace-only times show "--", so an unset reached or left time reads as
            // missing.
            val inTime = record.reachedTime.ifBlank { notReachedText }
            val outTime = record.leftTime.ifBlank { notReachedText }
            tvTime.text = "Reached: $inTime  |  Left: $outTime"

            tvStatus.text = "R: ${record.reached}  L: ${record.left}"

            // The checks run in order: both flags at 1 pick the first color, left at 1 alone picks
            // the second, and anything else picks the third. For example, reached 0 and left 1
            // give the second.
            val statusColor = when {
                record.reached == 1 && record.left == 1 -> 0xFF17324D.toInt()
                record.left == 1 -> 0xFFD32F2F.toInt()
                else -> 0xFF2E7D32.toInt()
            }
            tvStatus.setTextColor(statusColor)
        }
    }
}
