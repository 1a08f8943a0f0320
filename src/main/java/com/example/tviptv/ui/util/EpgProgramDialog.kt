/*
 * Shows EPG listings in an AlertDialog list with one styled row per listing.
 * EpgTimeFormatter.dialogParts splits each listing into time, title and description, using the
 * given offset. styledRow turns those parts into a spannable with separate colours and sizes.
 * ReadableEpgAdapter draws each row as a large, non-focusable TextView. Tapping a row passes its
 * listing to onProgram, and the neutral button calls onOffset.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter

/** EPG listeleri için zaman + başlık + açıklamayı ayrı okuyan dialog. */
object EpgProgramDialog {

    fun show(
        context: Context,
        title: String,
        listings: List<EpgListing>,
        offsetMinutes: Int,
        onProgram: (EpgListing) -> Unit,
        onOffset: () -> Unit
    ) {
        // An empty listing list becomes a single placeholder row, so the rows stay index-aligned
        // with listings only when listings is non-empty.
        val rows = if (listings.isEmpty()) listOf(SpannableStringBuilder(uiText(context, R.string.runtime_no_epg_data)))
        else listings.map { styledRow(EpgTimeFormatter.dialogParts(it, offsetMinutes, uiText(context, R.string.runtime_no_title_parentheses))) }

        val adapter = ReadableEpgAdapter(context, rows)
        // The tapped position indexes listings directly; tapping the placeholder finds no listing,
        // so getOrNull makes it a no-op.
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setAdapter(adapter) { _, position ->
                listings.getOrNull(position)?.let(onProgram)
            }
            .setNeutralButton(uiText(context, R.string.runtime_epg_time_offset_04771414)) { _, _ -> onOffset() }
            .setPositiveButton(uiText(context, R.string.runtime_close_bbfa773e), null)
            .create()

        dialog.show()
        // Styling runs after show, when the dialog's views and buttons exist.
        AppearanceRuntime.styleDialog(dialog)
    }

    /**
     * Each part is added only when not blank. Example: time T, title N and description D give "T
     * N\nD". When time and title are both blank, the description still starts with a newline.
     */
    private fun styledRow(parts: EpgTimeFormatter.DialogParts): CharSequence {
        val builder = SpannableStringBuilder()
        if (parts.time.isNotBlank()) {
            val start = builder.length
            builder.append(parts.time)
            // Exclusive spans keep text appended later from taking on this styling.
            builder.setSpan(ForegroundColorSpan(Color.WHITE), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(RelativeSizeSpan(1.05f), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (parts.title.isNotBlank()) {
            // The two-space gap is added only when a time was written first.
            if (builder.isNotEmpty()) builder.append("  ")
            val start = builder.length
            builder.append(parts.title)
            builder.setSpan(ForegroundColorSpan(Color.rgb(241, 247, 251)), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (parts.description.isNotBlank()) {
            builder.append('\n')
            val start = builder.length
            builder.append(parts.description)
            builder.setSpan(ForegroundColorSpan(Color.rgb(215, 226, 234)), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(RelativeSizeSpan(0.92f), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /**
     * The resource id is 0 because getView builds its own TextView and never inflates a layout.
     */
    private class ReadableEpgAdapter(context: Context, rows: List<CharSequence>) : ArrayAdapter<CharSequence>(context, 0, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused only when it is a TextView; otherwise a new one is built
            // with the fixed row styling.
            val row = (convertView as? TextView) ?: TextView(context).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setLineSpacing(dp(2).toFloat(), 1f)
                setPadding(dp(18), dp(10), dp(18), dp(10))
                minHeight = dp(64)
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = true
                // Satırlar sadece okunur; odak ve tıklama liste tarafından yönetilir.
                isFocusable = false
                isClickable = false
            }
            row.text = getItem(position)
            // Newlines are flattened to spaces so the row reads as one line for accessibility.
            row.contentDescription = row.text.toString().replace('\n', ' ')
            return row
        }

        /**
         * The dp conversion truncates toward zero, the same as DeltaToast's helper.
         */
        private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    }
}
