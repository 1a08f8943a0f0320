package com.example.tviptv.ui.appearance

import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.launch

class AppearanceStudioActivity : ResponsiveTvActivity() {
    private lateinit var draft: AppearanceProfile
    private fun chooseVodListSize() {
        // Each pair is text size in sp to row height in dp, so both change together.
        choosePair(
            titleRes = R.string.appearance_vod_list_size,
            values = listOf(15 to 76, 16 to 84, 18 to 96, 20 to 108, 23 to 124, 26 to 140),
            current = draft.vodListTextSp to draft.vodListRowHeightDp,
            firstSuffix = "sp",
            secondSuffix = "dp",
        ) { text, row ->
            mutate { it.copy(vodListTextSp = text, vodListRowHeightDp = row) }
        }
    }

    private fun chooseMoviesLayout() {
        chooseCatalogStyle(
            R.string.appearance_movies_layout,
            draft.moviesDisplayStyle,
        ) { value -> mutate { it.copy(moviesDisplayStyle = value) } }
    }

    private fun chooseSeriesLayout() {
        chooseCatalogStyle(
            R.string.appearance_series_layout,
            draft.seriesDisplayStyle,
        ) { value -> mutate { it.copy(seriesDisplayStyle = value) } }
    }

    private fun chooseMoviesCardSize() {
        chooseCardSize(
            R.string.appearance_movies_card_size,
            draft.moviesCardWidthDp to draft.moviesCardHeightDp,
        ) { width, height ->
            mutate { it.copy(moviesCardWidthDp = width, moviesCardHeightDp = height) }
        }
    }

    private fun chooseSeriesCardSize() {
        chooseCardSize(
            R.string.appearance_series_card_size,
            draft.seriesCardWidthDp to draft.seriesCardHeightDp,
        ) { width, height ->
            mutate { it.copy(seriesCardWidthDp = width, seriesCardHeightDp = height) }
        }
    }

    private fun chooseCardSize(
        titleRes: Int,
        current: Pair<Int, Int>,
        selected: (Int, Int) -> Unit,
    ) {
        // Pairs are width to height in dp. The first four are portrait, for example 120 to 175.
        // The last two are wider than tall, for example 280 to 180.
        choosePair(
            titleRes = titleRes,
            values = listOf(
                120 to 175,
                150 to 218,
                182 to 266,
                220 to 320,
                280 to 180,
                340 to 210,
            ),
            current = current,
            onSelected = selected,
        )
    }

    private fun chooseCatalogStyle(
        titleRes: Int,
        current: CatalogDisplayStyle,
        selected: (CatalogDisplayStyle) -> Unit,
    ) {
        val values = CatalogDisplayStyle.entries
        showChoice(
            getString(titleRes),
            values.map(::catalogStyleLabel),
            values.indexOf(current),
        ) { selectedStyleIndex -> selected(values[selectedStyleIndex]) }
    }

    private fun chooseCorners() {
        val values = AppearanceCorners.entries
        showChoice(
            getString(R.string.appearance_corners),
            values.map(::cornerLabel),
            values.indexOf(draft.corners),
        ) { index -> mutate { it.copy(corners = values[index]) } }
    }

    private fun chooseFocusIntensity() {
        val values = AppearanceFocus.entries
        showChoice(
            getString(R.string.appearance_focus),
            values.map(::focusIntensityLabel),
            values.indexOf(draft.focus),
        ) { index -> mutate { it.copy(focus = values[index]) } }
    }

    /**
     * Every edit goes through here. Normalizing happens before the built-in check, and a built-in
     * result is turned into a custom profile with the fixed id "custom_current". Edits therefore
     * never change a built-in profile, and repeated edits reuse that one id.
     */
    private fun mutate(change: (AppearanceProfile) -> AppearanceProfile) {
        draft = change(draft).normalized().let {
            if (it.builtIn) {
                it.asCustom(
                    "custom_current",
                    getString(R.string.appearance_custom_theme),
                )
            } else {
                it
            }
        }
        render()
    }

    private fun applyDraft() {
        lifecycleScope.launch {
            // Any change made through mutate clears builtIn, so this branch runs only when an
            // unchanged built-in profile is applied.
            if (draft.builtIn) {
                AppearanceStore.activate(this@AppearanceStudioActivity, draft)
            } else {
                AppearanceStore.saveCustom(this@AppearanceStudioActivity, draft, activate = true)
            }
            DeltaToast.show(
                this@AppearanceStudioActivity,
                getString(R.string.appearance_applied),
                short = false,
            )
            finish()
        }
    }

    private fun askThemeName() {
        val input = EditText(this).apply {
            setText(if (draft.builtIn) "" else draft.name)
            hint = getString(R.string.appearance_name)
            setSingleLine(true)
            setPadding(dp(18), dp(12), dp(18), dp(12))
        }
        // lateinit is needed because the show listener below refers to the dialog before the
        // assignment finishes.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.appearance_name)
            .setView(input)
            .setPositiveButton(R.string.appearance_save_new, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            input.requestFocus()
            input.setSelection(input.text.length)
            // Posting delays the keyboard request until the focused field is attached and laid
            // out.
            input.post {
                getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
            // The positive button is wired here so a blank name keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Trimming first means a name made only of spaces is rejected and the dialog stays
                // open.
                val title = input.text?.toString().orEmpty().trim()
                if (title.isBlank()) return@setOnClickListener
                // The timestamp id makes every save a new profile, even when the draft is already
                // custom.
                val newProfile = draft.asCustom("custom_${System.currentTimeMillis()}", title)
                lifecycleScope.launch {
                    AppearanceStore.saveCustom(this@AppearanceStudioActivity, newProfile, activate = true)
                    // The dialog is dismissed and the screen closed only after the save finishes.
                    dialog.dismiss()
                    finish()
                }
            }
        }
        dialog.show()
        // Styling runs after show(), because AlertDialog buttons are only created once the dialog
        // is shown.
        AppearanceRuntime.styleDialog(dialog)
    }

    private fun confirmDelete() {
        // Built-in profiles cannot be deleted, so no dialog is shown for them.
        if (draft.builtIn) return
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.appearance_delete_title)
            .setMessage(R.string.appearance_delete_message)
            .setPositiveButton(R.string.appearance_delete) { _, _ ->
                lifecycleScope.launch {
                    AppearanceStore.deleteCustom(this@AppearanceStudioActivity, draft.id)
                    finish()
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }

}
