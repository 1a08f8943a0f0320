/*
 * Lists the saved provider accounts with the on-disk size of each one's catalog, and lets the user
 * switch, rename, edit the login, log out, delete one account or delete all of them. Every resume
 * reloads the list from ProviderAccountsStore into the adapter. The store's active account id
 * decides which actions are offered and which buttons are enabled. Actions that change the active
 * account first cancel session sync work and reminders, then change the store, then clear
 * ServiceLocator and sync progress. After that they leave through a new task, either to the
 * selected provider's screens or to a restarted manager.
 */
package com.example.tviptv.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityProviderAccountsBinding
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.epg.EpgDatabase
import com.example.tviptv.epg.EpgImporter
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.faza3.CustomNameStore
import com.example.tviptv.faza3.UsageStats
import com.example.tviptv.faza3.UserLists
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.providers.ProviderAccount
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stalker.StalkerCommandStore
import com.example.tviptv.sync.SyncProgressStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.tv.TvCustomCategoryStore
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class ProviderAccountsActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityProviderAccountsBinding

    /**
     * The long-press handler opens the same action menu as a click on the active account, and
     * returns true to report the press as handled.
     */
    private val adapter = ProviderAccountsAdapter(
        onClick = ::onAccountClicked,
        onLongClick = { account ->
            showAccountActions(account)
            true
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProviderAccountsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rvProviders.layoutManager = LinearLayoutManager(this)
        binding.rvProviders.adapter = adapter

        binding.btnAddProvider.setOnClickListener { openAddProvider() }
        binding.btnLogoutProvider.setOnClickListener { confirmLogout() }
        binding.btnDeleteAllProviders.setOnClickListener { confirmDeleteAll() }
        binding.btnClose.setOnClickListener { closeManager() }
    }

    /**
     * Reloading on every resume makes edits from LoginActivity, StalkerLoginActivity or
     * ProviderLoginChoiceActivity appear when the user comes back to this screen.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            try {
                loadAccounts(requestFocus = true)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                binding.tvProviderStatus.text = uiText(
                    R.string.runtime_saved_providers_could_not_be_loaded_value_965f04f1,
                    error.message ?: uiText(R.string.runtime_unknown_error_af6321ca)
                )
                binding.btnAddProvider.requestFocus()
            }
        }
    }

    /**
     * Migration runs before any read, so the account list and active id come from the current
     * store format. Catalog sizes are computed on the IO dispatcher because catalogSizeLabel
     * checks and measures files on disk.
     */
    private suspend fun loadAccounts(requestFocus: Boolean) {
        ProviderAccountsStore.ensureMigrated(this)
        val accounts = ProviderAccountsStore.accounts(this)
        val activeId = ProviderAccountsStore.activeAccountIdNow(this)
        val rows = withContext(Dispatchers.IO) {
            accounts.map { account ->
                ProviderAccountRow(
                    account = account,
                    catalogSize = catalogSizeLabel(account.catalogDatabase)
                )
            }
        }
        adapter.submit(rows, activeId)

        // This is null both when no account is active and when the stored active id matches no
        // saved account, and both cases use the logged-out status text.
        val active = accounts.firstOrNull { it.id == activeId }
        // Example: with three saved accounts and none active, the plural logged-out string is
        // formatted with 3; with one account that is active, the singular active string gets its
        // name and 1.
        binding.tvProviderStatus.text = when {
            accounts.isEmpty() -> uiText(R.string.runtime_no_saved_provider_add_xtream_or_stalker)
            active == null -> uiText(
                if (accounts.size == 1) R.string.runtime_logged_out_one_saved_provider
                else R.string.runtime_logged_out_value_saved_providers,
                accounts.size
            )
            else -> uiText(
                if (accounts.size == 1) R.string.runtime_active_value_one_saved_provider
                else R.string.runtime_active_value_value_saved_providers,
                active.name,
                accounts.size
            )
        }
        binding.btnLogoutProvider.isEnabled = active != null
        binding.btnDeleteAllProviders.isEnabled = accounts.isNotEmpty()

        if (requestFocus) {
            // Posting delays the focus request until after the current layout pass, so the list
            // can take focus once the submitted rows are attached.
            if (accounts.isNotEmpty()) binding.rvProviders.post { binding.rvProviders.requestFocus() }
            else binding.btnAddProvider.post { binding.btnAddProvider.requestFocus() }
        }
    }

    /**
     * Clicking the account that is already active opens its action menu instead of offering a
     * switch to itself.
     */
    private fun onAccountClicked(account: ProviderAccount) {
        val activeId = ProviderAccountsStore.activeAccountIdNow(this)
        if (activeId == account.id) {
            showAccountActions(account)
            return
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_switch_provider_fb5a9687))
            .setMessage(uiText(R.string.runtime_open_value_its_saved_catalog_categories_favorites_0ffc0dd3, account.name))
            .setPositiveButton(uiText(R.string.runtime_switch_3e44c920)) { _, _ -> activate(account.id) }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        showWithCancelFocus(dialog)
    }

    /**
     * Session work and reminders belonging to the current account are cancelled before the active
     * id changes. Reminders are rescheduled on both outcomes, so the ones cancelled above are
     * scheduled again even if the switch fails.
     */
    private fun activate(accountId: String) {
        lifecycleScope.launch {
            binding.tvProviderStatus.text = uiText(R.string.runtime_switching_provider_ce2d9eaf)
            SyncScheduler.cancelProviderSessionWork(this@ProviderAccountsActivity)
            cancelCurrentReminders()
            val account = ProviderAccountsStore.activate(this@ProviderAccountsActivity, accountId)
            // A null result means the id was not found among the saved accounts; the list is
            // reloaded to reflect what the store now holds.
            if (account == null) {
                EpgReminderScheduler.rescheduleFuture(this@ProviderAccountsActivity)
                toast(uiText(R.string.runtime_saved_provider_was_not_found_f3ea75ef))
                loadAccounts(requestFocus = true)
                return@launch
            }
            EpgReminderScheduler.rescheduleFuture(this@ProviderAccountsActivity)
            // Cached services and sync progress are cleared before the provider screens open, so
            // those screens start from the newly active account.
            onProviderChanged()
            openSelectedProvider()
        }
    }

    /**
     * Labels and handlers are kept together as pairs, so the index that setItems reports picks the
     * matching handler. getOrNull ignores an index outside the list.
     */
    private fun showAccountActions(account: ProviderAccount) {
        val isActive = ProviderAccountsStore.activeAccountIdNow(this) == account.id
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Switching is offered only for inactive accounts and logout only for the active one;
        // rename, login edit and delete are always present.
        if (!isActive) actions += uiText(R.string.runtime_switch_to_this_provider) to { activate(account.id) }
        actions += uiText(R.string.runtime_rename_d3f4cb89) to { rename(account) }
        actions += uiText(R.string.runtime_update_login_details) to { editLogin(account) }
        if (isActive) actions += uiText(R.string.runtime_logout_keep_data) to { confirmLogout() }
        actions += uiText(R.string.runtime_delete_provider_and_local_data) to { confirmDelete(account) }

        val dialog = AlertDialog.Builder(this)
            .setTitle(account.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions.getOrNull(which)?.second?.invoke() }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        showWithCancelFocus(dialog)
    }

    private fun rename(account: ProviderAccount) {
        val input = EditText(this).apply {
            setText(account.name)
            selectAll()
            inputType = InputType.TYPE_CLASS_TEXT
            hint = uiText(R.string.runtime_provider_list_name_9c861d58)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_rename_provider_d2136648))
            .setView(input)
            .setPositiveButton(uiText(R.string.runtime_save_efc007a3)) { _, _ ->
                lifecycleScope.launch {
                    // The text is passed to the store exactly as typed, so any trimming or
                    // blank-name handling is left to ProviderAccountsStore.rename.
                    ProviderAccountsStore.rename(this@ProviderAccountsActivity, account.id, input.text.toString())
                    loadAccounts(requestFocus = true)
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        showWithCancelFocus(dialog)
    }

    private fun editLogin(account: ProviderAccount) {
        // Stalker accounts keep their MAC address in the username field and are edited in the
        // Stalker login screen. All other types go to LoginActivity in add-provider mode, with
        // URL, username and password prefilled.
        if (account.providerType == ProviderType.STALKER) {
            startActivity(
                Intent(this, StalkerLoginActivity::class.java)
                    .putExtra("edit_stalker_account_id", account.id)
                    .putExtra("stalker_portal_url", account.baseUrl)
                    .putExtra("stalker_mac_address", account.username)
            )
        } else {
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("add_provider", true)
                    .putExtra("edit_provider_account_id", account.id)
                    .putExtra("provider_base_url", account.baseUrl)
                    .putExtra("provider_username", account.username)
                    .putExtra("provider_password", account.password)
            )
        }
    }

    private fun confirmLogout() {
        // Does nothing when no account is active, which matches the logout button being disabled
        // in that state.
        val account = ProviderAccountsStore.activeAccountNow(this) ?: return
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_logout_d9be7570))
            .setMessage(uiText(R.string.runtime_disconnect_value_its_catalog_categories_favorites_and_cedabc11, account.name))
            .setPositiveButton(uiText(R.string.runtime_logout_e43d612e)) { _, _ ->
                lifecycleScope.launch {
                    SyncScheduler.cancelProviderSessionWork(this@ProviderAccountsActivity)
                    cancelCurrentReminders()
                    // Logout does not call deleteLocalProviderData, so the account's catalog and
                    // per-account stores are left on disk.
                    ProviderAccountsStore.logout(this@ProviderAccountsActivity)
                    onProviderChanged()
                    toast(uiText(R.string.runtime_logged_out_saved_data_was_kept_10f80960))
                    restartLoggedOutManager()
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        showWithCancelFocus(dialog)
    }

    private fun confirmDelete(account: ProviderAccount) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_delete_this_provider_6f225dc7))
            .setMessage(uiText(R.string.runtime_this_deletes_value_its_login_local_catalog_4f855f18, account.name))
            .setPositiveButton(uiText(R.string.runtime_delete_f6fdbe48)) { _, _ -> deleteAccount(account) }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        showWithCancelFocus(dialog)
    }

    private fun deleteAccount(account: ProviderAccount) {
        lifecycleScope.launch {
            // Whether the account is active is read before removal, because removing it changes
            // what the store reports as active.
            val wasActive = ProviderAccountsStore.activeAccountIdNow(this@ProviderAccountsActivity) == account.id
            // Only deleting the active account cancels session work and reminders; deleting an
            // inactive account leaves the current session running.
            if (wasActive) {
                SyncScheduler.cancelProviderSessionWork(this@ProviderAccountsActivity)
                cancelCurrentReminders()
            }
            // A null result means nothing was removed, so no local data is deleted and the screen
            // is left as it is.
            val removed = ProviderAccountsStore.remove(this@ProviderAccountsActivity, account.id) ?: return@launch
            withContext(Dispatchers.IO) { deleteLocalProviderData(removed) }
            // An inactive account is removed in place with a reload, while removing the active one
            // also clears cached services and restarts the manager logged out.
            if (!wasActive) {
                loadAccounts(requestFocus = true)
                toast(uiText(R.string.runtime_provider_and_its_local_data_were_deleted_c5283475))
                return@launch
            }
            onProviderChanged()
            toast(uiText(R.string.runtime_provider_and_its_local_data_were_deleted_c5283475))
            restartLoggedOutManager()
        }
    }

    private fun confirmDeleteAll() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_delete_all_providers_4d704bd1))
            .setMessage(uiText(R.string.runtime_this_permanently_deletes_every_saved_provider_list_4aa8226d))
            .setPositiveButton(uiText(R.string.runtime_delete_all_08170580)) { _, _ ->
                lifecycleScope.launch {
                    SyncScheduler.cancelProviderSessionWork(this@ProviderAccountsActivity)
                    cancelCurrentReminders()
                    // removeAll returns the removed accounts, and each one's local data is then
                    // deleted on the IO dispatcher.
                    val removed = ProviderAccountsStore.removeAll(this@ProviderAccountsActivity)
                    withContext(Dispatchers.IO) { removed.forEach { deleteLocalProviderData(it) } }
                    onProviderChanged()
                    toast(uiText(R.string.runtime_all_providers_and_their_local_data_were_0aaec2fa))
                    restartLoggedOutManager()
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        showWithCancelFocus(dialog)
    }

    /**
     * Each per-account store is cleared by account id. EPG data is keyed instead by a value
     * derived from the account's credentials, and device identity by id together with base URL.
     */
    private suspend fun deleteLocalProviderData(account: ProviderAccount) {
        CatalogDatabase.deleteProviderDatabase(this, account.catalogDatabase)
        val epgKey = EpgImporter.providerKey(account.credentials())
        EpgDatabase.deleteProviderData(this, epgKey)
        DeviceIdentityStore.removeAccount(this, account.id, account.baseUrl)
        StalkerCommandStore.clearAccount(this, account.id)
        // Accounts on the default catalog database also clear the stores' shared entries
        val useLegacyKeys = account.catalogDatabase == "catalog.db"
        WatchStateStore.clearAccount(this, account.id, useLegacyKeys)
        RenameStore.clearAccount(this, account.id, useLegacyKeys)
        UserLists.clearAccount(this, account.id, useLegacyKeys)
        CustomNameStore.clearAccount(this, account.id, useLegacyKeys)
        UsageStats.clearAccount(this, account.id, useLegacyKeys)
        TvCustomCategoryStore.clearAccount(this, account.id)
    }

    /**
     * Run after every change of the active account or logout, so state held by ServiceLocator and
     * the stored sync progress do not carry over to the next account.
     */
    private suspend fun onProviderChanged() {
        ServiceLocator.clear()
        SyncProgressStore.clear(this)
    }

    /**
     * Every reminder in EpgReminderStore is passed to EpgReminderScheduler.cancel by id, and not
     * only those tied to a particular account.
     */
    private suspend fun cancelCurrentReminders() {
        EpgReminderStore.list(this).forEach { reminder ->
            EpgReminderScheduler.cancel(this, reminder.id)
        }
    }

    /**
     * Unfinished category setup takes priority over the home screen. Both paths clear the task and
     * finish, so Back does not return to the manager.
     */
    private suspend fun openSelectedProvider() {
        val setupDone = AppPrefs.mediaCategorySetupDoneFlow(this).first()
        if (!setupDone) {
            startActivity(
                Intent(this, StartupCategorySetupActivity::class.java)
                    .putExtra("extra_setup_mode", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        // A stale sync is started only on the home path, not when the setup screen is opened.
        SyncScheduler.kickIfStale(this)
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun openAddProvider() {
        startActivity(Intent(this, ProviderLoginChoiceActivity::class.java))
    }

    /**
     * With an active account, Close goes through the same setup-or-home path as a switch; with
     * none, it simply finishes.
     */
    private fun closeManager() {
        if (ProviderAccountsStore.activeAccountNow(this) != null) {
            lifecycleScope.launch { openSelectedProvider() }
        } else {
            finish()
        }
    }

    /**
     * If accounts are still saved, the manager is restarted in a fresh task; if none remain, the
     * user is sent to the add-provider choice screen.
     */
    private fun restartLoggedOutManager() {
        val target = if (ProviderAccountsStore.hasSavedAccountsNow(this)) {
            ProviderAccountsActivity::class.java
        } else {
            ProviderLoginChoiceActivity::class.java
        }
        startActivity(Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun catalogSizeLabel(databaseName: String): String {
        // The SQLite -wal and -shm companion files are counted along with the main database file,
        // because written data can still sit in the write-ahead log.
        val files = listOf(getDatabasePath(databaseName), File(getDatabasePath(databaseName).path + "-wal"), File(getDatabasePath(databaseName).path + "-shm"))
        val bytes = files.filter { it.exists() }.sumOf { it.length() }
        // A database with none of its three files present, or with files that are all empty, is
        // reported as not built yet.
        if (bytes <= 0L) return uiText(R.string.runtime_not_built_yet)
        // Example: 5,242,880 bytes gives 5.0 MB. Locale.US keeps a dot as the decimal separator
        // whatever the device locale.
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /**
     * Focus is placed on the Cancel button once the dialog appears, so an immediate confirm press
     * on a remote does not trigger switch, logout or delete.
     */
    private fun showWithCancelFocus(dialog: AlertDialog) {
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
        }
        dialog.show()
    }

    private fun toast(message: String) = DeltaToast.show(this, message, false)
}
