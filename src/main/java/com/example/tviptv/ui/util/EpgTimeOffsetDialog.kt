/*
 * Lets the user pick an EPG time offset in minutes from a fixed list of presets in a single-choice
 * dialog, or type a signed value in a second dialog opened from the neutral button. Both paths
 * hand the chosen minutes to the same onApply callback, and typed values are clamped to plus or
 * minus MAX_OFFSET_MINUTES. format turns a stored offset into a short signed label for display
 * elsewhere.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.appearance.AppearanceRuntime

object EpgTimeOffsetDialog {
    /**
     * Bound for typed offsets: 1440 minutes is one day either side.
     */
    private const val MAX_OFFSET_MINUTES = 1440

    /**
     * The labels in show are mapped from this array in order, so a list index selects the same
     * entry here.
     */
    private val presetMinutes = intArrayOf(-180, -120, -60, -30, 0, 30, 60, 120, 180)

    fun show(
        context: Context,
        currentMinutes: Int,
        onApply: (Int) -> Unit,
    ) {
        val labels = presetMinutes.map { minutes ->
            when {
                minutes == 0 -> context.uiText(R.string.runtime_provider_time_no_offset)
                minutes > 0 -> context.uiText(R.string.runtime_plus_value_minutes, minutes)
                else -> context.uiText(R.string.runtime_value_minutes, minutes)
            }
        }.toTypedArray()
        // indexOf gives -1 when the current value is not a preset, for example 45, and then no
        // item starts checked.
        val currentIndex = presetMinutes.indexOf(currentMinutes)
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.uiText(R.string.runtime_epg_time_offset_04771414))
            .setSingleChoiceItems(labels, currentIndex) { dialog, index ->
                dialog.dismiss()
                // The tapped index maps straight back to minutes because the labels were built in
                // the same order.
                onApply(presetMinutes[index])
            }
            .setNeutralButton(context.uiText(R.string.runtime_custom_dce04fd3)) { _, _ ->
                showCustom(context, currentMinutes, onApply)
            }
            .setNegativeButton(context.uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }

    fun format(context: Context, minutes: Int): String = when {
        // Zero goes through the same short format as negatives with the value 0, unlike the
        // separate no-offset label used in show; negative numbers supply their own minus sign.
        minutes == 0 -> context.uiText(R.string.runtime_value_minutes_short, 0)
        minutes > 0 -> context.uiText(R.string.runtime_plus_value_minutes_short, minutes)
        else -> context.uiText(R.string.runtime_value_minutes_short, minutes)
    }

    private fun showCustom(
        context: Context,
        currentMinutes: Int,
        onApply: (Int) -> Unit,
    ) {
        val input = EditText(context).apply {
            setText(currentMinutes.toString())
            // The signed flag lets a minus sign be typed for negative offsets.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            setSingleLine(true)
            hint = context.uiText(R.string.runtime_minutes_for_example_60_or_60_27c8be5f)
            // Selecting all the text makes the first keystroke replace the current value.
            selectAll()
        }
        // 24 dp converted to pixels; at density 2.0 this gives 48 px, while the top padding of 8
        // stays in raw pixels.
        val horizontalPadding = (24f * context.resources.displayMetrics.density).toInt()
        val container = FrameLayout(context).apply {
            setPadding(horizontalPadding, 8, horizontalPadding, 0)
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            addView(input, FrameLayout.LayoutParams(-1, -2))
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.uiText(R.string.runtime_custom_epg_time_offset_7516b9d2))
            .setMessage(
                context.uiText(R.string.runtime_use_a_positive_value_when_programs_are_e06b9095),
            )
            .setView(container)
            .setPositiveButton(context.uiText(R.string.runtime_apply_cfea419c), null)
            .setNegativeButton(context.uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        dialog.setOnShowListener {
            // Replaces the default listener so invalid input keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Empty text, a lone minus sign or a number outside the Int range all give null
                // here.
                val minutes = input.text?.toString()?.trim()?.toIntOrNull()
                if (minutes == null) {
                    input.error = context.uiText(R.string.runtime_enter_minutes_between_1440_and_1440_955d3b17)
                    return@setOnClickListener
                }
                // Out-of-range values are clamped rather than rejected: 2000 becomes 1440 and
                // -1500 becomes -1440.
                onApply(minutes.coerceIn(-MAX_OFFSET_MINUTES, MAX_OFFSET_MINUTES))
                dialog.dismiss()
            }
            input.requestFocus()
        }
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }
}
