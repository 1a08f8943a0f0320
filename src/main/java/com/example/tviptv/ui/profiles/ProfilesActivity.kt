/*
 * Manages viewer profiles on one screen: listing them, adding, activating, renaming, setting or
 * clearing a PIN, locking catalog categories and deleting. Each action runs in lifecycleScope and
 * ends by calling load(), which takes one snapshot of the profiles and the active id from
 * ProfilesStore and hands it to the adapter. Activating a different profile, and every menu action
 * except adding, first passes verifyCurrentPin for the profile acted on. On start, ensureDefault
 * is awaited before the first load.
 */
package com.example.tviptv.ui.profiles

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityProfilesBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.PinGate
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ProfilesActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityProfilesBinding

    /**
     * A tap on a row activates that profile. The second callback opens the action menu for the row
     * and returns true to the adapter.
     */
    private val adapter = ProfilesAdapter(
        ::activateProfile,
        { profileId ->
            showProfileMenu(profileId)
            true
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfilesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnAdd.setOnClickListener { addProfile() }
        binding.btnClose.setOnClickListener { finish() }

        // ensureDefault finishes before load reads the store, so the two calls cannot race.
        lifecycleScope.launch {
            ProfilesStore.ensureDefault(this@ProfilesActivity)
            load()
        }
    }

    private suspend fun load() {
        // Each flow is read once with first() and never collected, so the screen changes only when
        // load is called again after each store update.
        val list = ProfilesStore.profilesFlow(this).first()
        val active = ProfilesStore.activeProfileIdFlow(this).first()
        adapter.submit(list, active)

        // The built-in default profile shows a localized name
        val name = list.firstOrNull { it.id == active }?.let { p ->
            if (p.id == "default" && p.name == "Default") {
                uiText(this, R.string.runtime_default_808d7dca)
            } else {
                p.name
            }
        } ?: uiText(this, R.string.runtime_default_808d7dca)
        binding.tvActive.text = uiText(this, R.string.runtime_active_value_830d0050, name)
        // Focus is requested in a posted runnable, after submit returns, so the list can lay out
        // its new rows first.
        binding.rv.post { binding.rv.requestFocus() }
    }

    private fun addProfile() {
        val input = EditText(this).apply {
            hint = uiText(this@ProfilesActivity,
                R.string.runtime_profile_name_77574766)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this)
            .setTitle(uiText(this,
                R.string.runtime_add_profile_b8e7f05b))
            .setView(input)
            .setPositiveButton(uiText(this,
                R.string.runtime_add_61cc55aa)) { dialog, _ ->
                dialog.dismiss()
                lifecycleScope.launch {
                    // A null field becomes an empty string. Any check on blank names is left to
                    // ProfilesStore.addProfile.
                    ProfilesStore.addProfile(this@ProfilesActivity, input.text?.toString() ?: "")
                    load()
                }
            }
            .setNegativeButton(uiText(this,
                R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun showProfileMenu(profileId: String) {
        val items = arrayOf(
            uiText(this, R.string.runtime_rename_d3f4cb89),
            uiText(this, R.string.runtime_set_change_pin_4341217f),
            uiText(this, R.string.runtime_clear_pin_7e08cba0),
            uiText(this, R.string.runtime_lock_categories_5a634faf),
            uiText(this, R.string.runtime_delete_f6fdbe48)
        )
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_profile_ff4fc027))
            .setItems(items) { dialog, which ->
                dialog.dismiss()
                // These indices follow the order of the items array, so a reorder of one must be
                // matched in the other.
                when (which) {
                    0 -> rename(profileId)
                    1 -> setPin(profileId)
                    2 -> clearPin(profileId)
                    3 -> lockCategories(profileId)
                    4 -> delete(profileId)
                }
            }
            .show()
    }

    /**
     * The PIN check is awaited before the dialog opens. rename, setPin, clearPin and delete all
     * follow this pattern.
     */
    private fun rename(profileId: String) {
        lifecycleScope.launch {
            val ok = verifyCurrentPin(profileId)
            if (!ok) return@launch
            showRenameDialog(profileId)
        }
    }

    private fun showRenameDialog(profileId: String) {
        val input = EditText(this).apply {
            hint = uiText(this@ProfilesActivity,
                R.string.runtime_new_name_9e627c7b)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_rename_d3f4cb89))
            .setView(input)
            .setPositiveButton(uiText(this,
                R.string.runtime_save_efc007a3)) { dialog, _ ->
                dialog.dismiss()
                lifecycleScope.launch {
                    ProfilesStore.rename(this@ProfilesActivity, profileId, input.text?.toString() ?: "")
                    load()
                }
            }
            .setNegativeButton(uiText(this,
                R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun setPin(profileId: String) {
        lifecycleScope.launch {
            val ok = verifyCurrentPin(profileId)
            if (!ok) return@launch
            showSetPinDialog(profileId)
        }
    }

    private fun showSetPinDialog(profileId: String) {
        val input = EditText(this).apply {
            hint = uiText(this@ProfilesActivity,
                R.string.runtime_pin_3adadd31)
            // The number-password variation masks the digits as they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(uiText(this,
                R.string.runtime_set_pin_df76f67b))
            .setView(input)
            .setPositiveButton(uiText(this, R.string.runtime_save_efc007a3)) { dialog, _ ->
                val pin = (input.text?.toString() ?: "").trim()
                // A PIN is 4 to 8 digits; otherwise the dialog stays open
                if (pin.length !in 4..8 || pin.any { !it.isDigit() }) {
                    toast(uiText(this,
                        R.string.runtime_pin_must_contain_4_8_digits_5fa7556b))
                    return@setPositiveButton
                }
                dialog.dismiss()
                lifecycleScope.launch {
                    ProfilesStore.setPin(this@ProfilesActivity, profileId, pin)
                    toast(uiText(this@ProfilesActivity,
                        R.string.runtime_pin_saved_5a0e9d3a))
                    load()
                }
            }
            .setNegativeButton(uiText(this, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun clearPin(profileId: String) {
        lifecycleScope.launch {
            val ok = verifyCurrentPin(profileId)
            if (!ok) return@launch
            // Passing null, not an empty string, asks the store to remove the PIN.
            ProfilesStore.setPin(this@ProfilesActivity, profileId, null)
            toast(uiText(this@ProfilesActivity,
                R.string.runtime_pin_cleared_56cade05))
            load()
        }
    }

    private fun delete(profileId: String) {
        lifecycleScope.launch {
            val ok = verifyCurrentPin(profileId)
            if (!ok) return@launch
            showDeleteDialog(profileId)
        }
    }

    private fun showDeleteDialog(profileId: String) {
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_delete_profile_adeb73ec))
            .setMessage(uiText(this,
                R.string.runtime_this_will_remove_the_profile_and_its_fdc31aa4))
            .setPositiveButton(uiText(this, R.string.runtime_delete_f6fdbe48)) { dialog, _ ->
                dialog.dismiss()
                lifecycleScope.launch {
                    ProfilesStore.delete(this@ProfilesActivity, profileId)
                    load()
                }
            }
            .setNegativeButton(uiText(this, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun activateProfile(profileId: String) {
        lifecycleScope.launch {
            val active = ProfilesStore.activeProfileIdFlow(this@ProfilesActivity).first()
            // Tapping the profile that is already active does nothing and shows no PIN prompt.
            if (profileId == active) return@launch
            // The PIN asked for belongs to the profile being switched to, not to the one currently
            // active.
            val ok = verifyCurrentPin(profileId)
            if (!ok) return@launch
            ProfilesStore.setActive(this@ProfilesActivity, profileId)
            toast(uiText(this@ProfilesActivity,
                R.string.runtime_active_profile_set_ac1d7281))
            load()
        }
    }

    // True when the profile has no PIN or the user enters the matching one
    private suspend fun verifyCurrentPin(profileId: String): Boolean {
        // An id missing from the store returns false, so an action on a deleted profile quietly
        // stops.
        val profile = ProfilesStore.profilesFlow(this).first().firstOrNull { it.id == profileId } ?: return false
        // A hash that is null, empty or only whitespace counts as no PIN.
        val hash = profile.pinHash?.trim().orEmpty()
        if (hash.isBlank()) return true

        // A null from the prompt ends the check with false and no toast. Only a wrong entry shows
        // the wrong-PIN toast.
        val pin = PinGate.prompt(
            this,
            uiText(this,
                R.string.runtime_enter_pin),
            uiText(this,
                R.string.runtime_profile_value, profile.name)
        ) ?: return false

        // The profile id is passed with the entered PIN and the stored hash, so ProfilesStore does
        // the comparison.
        if (ProfilesStore.verifyPin(profile.id, pin, hash)) return true
        toast(uiText(this,
            R.string.runtime_wrong_pin_fb524178))
        return false
    }

    private fun lockCategories(profileId: String) {
        lifecycleScope.launch {
            val ok = verifyCurrentPin(profileId)
            if (!ok) return@launch
            // Credentials are needed to build the catalog repository. Without them the user is
            // told and nothing else happens.
            val creds = AppPrefs.credsFlow(this@ProfilesActivity).first()
            if (creds == null) {
                toast(uiText(this@ProfilesActivity,
                    R.string.runtime_not_logged_in_53802e67))
                return@launch
            }

            val repo = ServiceLocator.getCatalogRepository(this@ProfilesActivity, creds)
            // Categories whose id is not numeric are skipped
            val live = repo.listCategories(CatalogType.LIVE).mapNotNull { c -> c.categoryId.toLongOrNull()?.let { it to c.categoryName } }
            val movies = repo.listCategories(CatalogType.MOVIE).mapNotNull { c -> c.categoryId.toLongOrNull()?.let { it to c.categoryName } }
            val series = repo.listCategories(CatalogType.SERIES).mapNotNull { c -> c.categoryId.toLongOrNull()?.let { it to c.categoryName } }

            // The profile is read again after the three category lists are fetched, so the
            // preselected locks reflect its current state.
            val profile = ProfilesStore.profilesFlow(this@ProfilesActivity).first().firstOrNull { it.id == profileId } ?: return@launch

            // The three dialogs are chained live, then movies, then series, and nothing is saved
            // until the series dialog returns. Cancel on one dialog keeps that type's old locks
            // and moves on. Closing a dialog without pressing either button calls no callback, so
            // the chain stops and no locks are saved.
            pickLocks(uiText(this@ProfilesActivity,
                R.string.runtime_lock_live_categories), live, profile.lockedLiveCategories) { liveIds ->
                pickLocks(uiText(this@ProfilesActivity,
                    R.string.runtime_lock_movie_categories), movies, profile.lockedMovieCategories) { movieIds ->
                    pickLocks(uiText(this@ProfilesActivity,
                        R.string.runtime_lock_series_categories), series, profile.lockedSeriesCategories) { seriesIds ->
                        lifecycleScope.launch {
                            // This needs a new coroutine because the pickLocks callback is not a
                            // suspend function. All three id lists are written in one call.
                            ProfilesStore.setLockedCategories(this@ProfilesActivity, profileId, liveIds, movieIds, seriesIds)
                            toast(uiText(this@ProfilesActivity,
                                R.string.runtime_locks_saved_717e0996))
                            load()
                        }
                    }
                }
            }
        }
    }

    // Cancel hands back the previous selection unchanged
    private fun pickLocks(title: String, cats: List<Pair<Long, String>>, selected: List<Long>, onDone: (List<Long>) -> Unit) {
        val labels = cats.map { it.second }.toTypedArray()
        // Stored ids with no matching category are not shown. For example, selected [5, 99] with
        // category ids [5, 7] gives checked [true, false]. Save then returns [5], dropping 99,
        // while Cancel returns [5, 99].
        val checked = BooleanArray(cats.size) { idx -> selected.contains(cats[idx].first) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMultiChoiceItems(labels, checked) { _, idx, isChecked ->
                checked[idx] = isChecked
            }
            .setPositiveButton(uiText(this,
                R.string.runtime_save_efc007a3)) { dialog, _ ->
                dialog.dismiss()
                // The result keeps the order of cats, not the order in which items were ticked.
                val ids = cats.indices.filter { checked[it] }.map { cats[it].first }
                onDone(ids)
            }
            .setNegativeButton(uiText(this,
                R.string.runtime_cancel_77dfd213)) { dialog, _ ->
                dialog.dismiss()
                onDone(selected)
            }
            .show()
    }

    private fun toast(msg: String) {
        DeltaToast.show(this, msg, false)
    }
}
