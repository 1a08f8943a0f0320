/*
 * Edits a custom display name for a library item, kept in RenameStore. The field starts with the
 * current display title, while the message shows the item's own title. Save stores the trimmed
 * text, or clears the override when it is blank. The Original button always clears it. Each path
 * shows a toast and then calls onChanged so the caller can refresh; Cancel changes nothing.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.util.RenameStore

object RenameDialog {
    fun show(
        context: Context,
        item: LibraryItem,
        onChanged: () -> Unit = {},
    ) {
        val input = EditText(context).apply {
            setSingleLine(true)
            setText(RenameStore.displayTitle(context, item))
            // Places the cursor after the prefilled name so typing appends to it.
            setSelection(text?.length ?: 0)
            hint = context.uiText(R.string.runtime_new_name_9e627c7b)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.uiText(R.string.runtime_rename_d3f4cb89))
            .setMessage(context.uiText(R.string.runtime_original_value_d79a3754, item.title))
            .setView(input)
            .setPositiveButton(context.uiText(R.string.runtime_save_efc007a3)) { _, _ ->
                val customName = input.text?.toString().orEmpty().trim()
                // An empty name restores the original title.
                if (customName.isBlank()) {
                    RenameStore.clear(context, item)
                    DeltaToast.show(context, context.uiText(R.string.runtime_original_name_restored_c82ad56a), false)
                } else {
                    // Only the trimmed, non-blank name is stored.
                    RenameStore.set(context, item, customName)
                    DeltaToast.show(context, context.uiText(R.string.runtime_renamed_e5ad1c6b), false)
                }
                // Runs after the store has changed, in both branches, so a refresh sees the new
                // title.
                onChanged()
            }
            .setNeutralButton(context.uiText(R.string.runtime_original_c0a8060f)) { _, _ ->
                RenameStore.clear(context, item)
                DeltaToast.show(context, context.uiText(R.string.runtime_original_name_restored_c82ad56a), false)
                // Same outcome as saving a blank name.
                onChanged()
            }
            .setNegativeButton(context.uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }
}
