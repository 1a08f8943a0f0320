/*
 * RecyclerView adapter that lists EPG programme entries. Each row shows a time-and-title line
 * built by EpgTimeFormatter, shifted by the stored minute offset and using a localized fallback
 * for missing titles. Below that line is the entry's trimmed description, which is hidden when
 * blank. submit replaces both the listings and the offset, then rebinds every row.
 */
package com.example.tviptv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemTvEpgProgramBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter

class TvEpgProgramAdapter : RecyclerView.Adapter<TvEpgProgramAdapter.VH>() {

    private var listings: List<EpgListing> = emptyList()
    private var offsetMinutes: Int = 0

    /**
     * The offset applies to every row, so changing it needs a fresh submit, which redraws the
     * whole list.
     */
    fun submit(items: List<EpgListing>, offsetMinutes: Int) {
        listings = items
        this.offsetMinutes = offsetMinutes
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = listings.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemTvEpgProgramBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val listing = listings[position]
        val context = holder.itemView.context
        val line = EpgTimeFormatter.dialogLine(
            listing,
            offsetMinutes,
            context.uiText(R.string.runtime_no_title_parentheses)
        )
        // Only the text before the first newline is kept; if there is no newline, the whole line
        // is used.
        val timeAndTitle = line.substringBefore('\n')
        holder.binding.tvProgramLine.text = timeAndTitle
        // A null description becomes an empty string, so the text view never receives null.
        val description = listing.description?.trim().orEmpty()
        val bodyText = description
        holder.binding.tvProgramDescription.text = bodyText
        // When the description is blank its view is set to GONE, which lets the row collapse to
        // the single time-and-title line.
        holder.binding.tvProgramDescription.isVisible = bodyText.isNotBlank()
    }

    class VH(val binding: ItemTvEpgProgramBinding) : RecyclerView.ViewHolder(binding.root)
}
