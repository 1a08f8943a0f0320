/*
 * Edits a subtitle delay in a dialog that keeps a local delayMs, clamped and stepped by
 * SubtitleDelayPolicy. D-pad keys and the earlier and later buttons change the value through
 * change, which calls refresh to redraw the value, the direction text and the accessibility
 * description. Apply, or a click on the delay control, passes delayMs to onApply and closes the
 * dialog. Reset sets zero and keeps the dialog open. The cancel button or a back cancel calls
 * onCancel, so nothing is reported until the user applies.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.R
import com.example.tviptv.databinding.DialogSubtitleDelayBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.ui.appearance.AppearanceRuntime

object SubtitleDelayDialog {
    fun show(
        context: Context,
        currentDelayMs: Long,
        onApply: (Long) -> Unit,
        onCancel: () -> Unit = {},
    ) {
        val binding = DialogSubtitleDelayBinding.inflate(LayoutInflater.from(context))
        // Clamped up front so an out-of-range starting delay is never shown or applied.
        var delayMs = SubtitleDelayPolicy.clamp(currentDelayMs)

        fun refresh() {
            binding.tvDelayValue.text = SubtitleDelayPolicy.format(delayMs)
            binding.tvDelayDirection.text = when {
                delayMs < 0L -> context.uiText(R.string.runtime_subtitles_earlier)
                delayMs > 0L -> context.uiText(R.string.runtime_subtitles_later)
                else -> context.uiText(R.string.runtime_audio_subtitles_aligned)
            }
            // Reads the value text set just above, so it must stay after that assignment.
            binding.delayControl.contentDescription = context.uiText(
                R.string.runtime_subtitle_synchronization_value_left_earlier_right_late_05618c14,
                binding.tvDelayValue.text,
            )
        }

        fun change(direction: Int, repeatCount: Int = 0) {
            // Key-repeat count from a held key goes to adjust; button clicks pass 0.
            delayMs = SubtitleDelayPolicy.adjust(delayMs, direction, repeatCount)
            refresh()
        }

        refresh()
        // D-pad left/right adjusts the delay from any of the controls; other keys pass through.
        val keyListener = View.OnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Only key-down changes the value, but up events still return true, so left
                    // and right are consumed and do not move focus away.
                    if (event.action == KeyEvent.ACTION_DOWN) change(-1, event.repeatCount)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) change(1, event.repeatCount)
                    true
                }
                else -> false
            }
        }
        binding.delayControl.setOnKeyListener(keyListener)
        binding.btnDelayEarlier.setOnKeyListener(keyListener)
        binding.btnDelayLater.setOnKeyListener(keyListener)
        binding.btnDelayEarlier.setOnClickListener { change(-1) }
        binding.btnDelayLater.setOnClickListener { change(1) }

        val dialog = AlertDialog.Builder(context)
            .setTitle(context.uiText(R.string.runtime_subtitle_synchronization_4f40535f))
            .setView(binding.root)
            .setPositiveButton(context.uiText(R.string.runtime_apply_cfea419c), null)
            .setNeutralButton(context.uiText(R.string.runtime_reset_44c57abd), null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .create()
        fun applyAndDismiss() {
            onApply(delayMs)
            dialog.dismiss()
        }
        // A click on the focused delay control applies directly, without moving focus to the Apply
        // button.
        binding.delayControl.setOnClickListener { applyAndDismiss() }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                applyAndDismiss()
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                delayMs = 0L
                refresh()
                binding.delayControl.requestFocus()
            }
            // Initial focus on the control so D-pad left and right reach the key listener at once.
            binding.delayControl.requestFocus()
        }
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }
}
