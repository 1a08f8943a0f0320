/*
 * Lists the stored EPG reminders and lets the user delete one or clear them all. load() takes a
 * single snapshot from the store's flow with first(), so the list does not refresh by itself, and
 * each change calls load() again. Deleting a reminder first cancels it with EpgReminderScheduler
 * and then removes it from EpgReminderStore. Clearing all follows the same order for each stored
 * reminder.
 */
package com.example.tviptv.ui.epg

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityEpgRemindersBinding
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EpgRemindersActivity : ResponsiveTvActivity() {

    /**
     * Assigned in onCreate before any other method uses it.
     */
    private lateinit var binding: ActivityEpgRemindersBinding
    /**
     * Click and long press both open the item menu; returning true marks the long press as
     * handled.
     */
    private val adapter = EpgRemindersAdapter(
        onClick = { id -> showMenu(id) },
        onLongClick = { id ->
            showMenu(id)
            true
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpgRemindersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnClose.setOnClickListener { finish() }
        binding.btnClear.setOnClickListener { clearAll() }

        // load() suspends, so it runs in the activity's lifecycle scope and is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        // first() returns only the current list and then stops collecting, so later store changes
        // show up only on the next load().
        val reminders = EpgReminderStore.remindersFlow(this).first()
        // The title joins the channel title and the start time, formatted in the default locale
        // with a medium date and a short time. The program title goes in the subtitle.
        val rows = reminders.map { reminder ->
            EpgRemindersAdapter.Row(
                id = reminder.id,
                title = "${reminder.channelTitle} • ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(reminder.startMs))}",
                subtitle = reminder.programTitle
            )
        }
        adapter.submit(rows)
        // Focus is requested in a post so that it runs after the RecyclerView has taken the new
        // rows, which leaves a D-pad user on the list.
        binding.rv.post { binding.rv.requestFocus() }
    }

    private fun showMenu(id: String) {
        // There is only one option, so the item click handler ignores the chosen index.
        val options = arrayOf(uiText(R.string.runtime_delete_f6fdbe48))
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_reminder_b87a1929))
            .setItems(options) { d, _ ->
                d.dismiss()
                lifecycleScope.launch {
                    // The reminder is cancelled while its id is still known, and only then removed
                    // from the store.
                    EpgReminderScheduler.cancel(this@EpgRemindersActivity, id)
                    EpgReminderStore.remove(this@EpgRemindersActivity, id)
                    toast(uiText(R.string.runtime_deleted_441bda6c))
                    load()
                }
            }
            .show()
    }

    private fun clearAll() {
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_clear_all_reminders_da87e663))
            .setPositiveButton(uiText(R.string.runtime_clear_719ea396)) { d, _ ->
                d.dismiss()
                lifecycleScope.launch {
                    // The ids are read before the store is cleared, because they are needed to
                    // cancel each scheduled reminder.
                    val reminders = EpgReminderStore.remindersFlow(this@EpgRemindersActivity).first()
                    reminders.forEach { reminder ->
                        EpgReminderScheduler.cancel(this@EpgRemindersActivity, reminder.id)
                    }
                    EpgReminderStore.clear(this@EpgRemindersActivity)
                    toast(uiText(R.string.runtime_cleared_a5654a37))
                    // Reloading after clear() submits an empty list to the adapter.
                    load()
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun toast(msg: String) {
        DeltaToast.show(this, msg, false)
    }
}
