package com.ixbevo.remoteeye.ui.linkedexperts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ui.SendFilesActivity

/**
 * One row per expert with its name and whether it is connected. A picked row calls the expert
 * through linkedExpertsManager (main screen) or, when that is null, opens the gallery of
 * sendFilesActivity for that expert.
 */
class LinkedExpertsListAdapter(
    private val context: Context,
    private val linkedExpertsManager: LinkedExpertsManager?,
    private val sendFilesActivity: SendFilesActivity?,
    private val expertsList: ArrayList<LinkedExpert>
) : BaseAdapter() {

    override fun getCount(): Int = expertsList.size

    override fun getItem(position: Int): LinkedExpert = expertsList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.linked_experts_row, parent, false)
        val expert = expertsList[position]

        row.findViewById<TextView>(R.id.linked_expert_name).text = expert.name
        val status = row.findViewById<TextView>(R.id.linked_expert_status)
        status.setText(if (expert.isConnected) R.string.linked_expert_connected else R.string.linked_expert_offline)
        status.setTextColor(if (expert.isConnected) 0xFF32CD32.toInt() else 0xFFA9A9A9.toInt())

        row.setOnClickListener {
            if (linkedExpertsManager != null)
                linkedExpertsManager.callExpert(expert)
            else
                sendFilesActivity?.openGallery(expert)
        }
        return row
    }
}
