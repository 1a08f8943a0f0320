/*
 * Builds an information screen showing the app version, whether the installed signing certificate
 * marks this as an official build, live device counts, and an in-app update flow. A single update
 * button moves through check, download-and-verify and install, and the fields availableRelease,
 * verifiedApk and updateBusy decide what each click does. Leaving for the unknown-sources settings
 * screen comes back through unknownSourcesLauncher. Coroutines run in viewLifecycleOwner's scope
 * and re-read view before touching widgets, so work that finishes after the view is gone is
 * dropped. The scroll view and both buttons share one key handler for D-pad scrolling and back
 * navigation.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.cloud.DevicePresenceManager
import com.example.tviptv.localization.uiText
import com.example.tviptv.security.AppAuthenticity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.update.AppUpdateManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class InfoFragment : Fragment(R.layout.fragment_info) {

    /**
     * Set only by a successful check. While it is null, a click starts a new check, and every
     * check clears it first.
     */
    private var availableRelease: AppUpdateManager.Release? = null
    /**
     * Holds the APK returned by downloadAndVerify, so a later click installs that file without
     * downloading again, as long as it still exists.
     */
    private var verifiedApk: java.io.File? = null
    /**
     * True while a check or download runs, so clicks are ignored. Every outcome of those
     * coroutines sets it back to false.
     */
    private var updateBusy = false

    /**
     * Registered as a property initializer because registerForActivityResult must be called while
     * the fragment is being created, not later in a click handler.
     */
    private val unknownSourcesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result can arrive after the fragment is detached, or after a new check cleared
        // availableRelease. In either case it is ignored.
        val currentContext = this@InfoFragment.context ?: return@registerForActivityResult
        val release = availableRelease ?: return@registerForActivityResult
        // The permission is queried again rather than trusting the result code. If it is still
        // missing the status says so, otherwise the download starts.
        if (AppUpdateManager.needsUnknownSourcesPermission(currentContext)) {
            updateStatus(uiText(R.string.runtime_installation_permission_not_enabled), uiText(R.string.runtime_open_permission), true)
        } else {
            startUpdate(release)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvInfoVersion).text =
            uiText(R.string.runtime_delta_iptv_value_value_f59aca52, "3.4.18", 64)

        // The one verification result drives both the label text and its colour.
        val authenticity = AppAuthenticity.verify(requireContext())
        view.findViewById<TextView>(R.id.tvBuildAuthenticity).apply {
            text = if (authenticity.isOfficial) {
                uiText(R.string.runtime_official_delta_build)
            } else {
                uiText(R.string.runtime_unofficial_delta_build)
            }
            setTextColor(ContextCompat.getColor(requireContext(), if (authenticity.isOfficial) R.color.delta_verified else R.color.delta_unverified))
        }
        view.findViewById<TextView>(R.id.tvBuildCertificate).text =
            uiText(R.string.runtime_signing_certificate_value, AppAuthenticity.shortFingerprint(authenticity.installedCertificateSha256.firstOrNull().orEmpty()))

        val scroll = view.findViewById<ScrollView>(R.id.infoScroll)
        val btnUpdate = view.findViewById<Button>(R.id.btnUpdate)
        val btnTelegram = view.findViewById<Button>(R.id.btnTelegram)
        // The same handler on all three views lets up and down keys scroll the page even while a
        // button holds focus.
        scroll.setOnKeyListener { _, keyCode, event -> handleNavigationKey(scroll, keyCode, event) }
        btnUpdate.setOnKeyListener { _, keyCode, event -> handleNavigationKey(scroll, keyCode, event) }
        btnTelegram.setOnKeyListener { _, keyCode, event -> handleNavigationKey(scroll, keyCode, event) }

        btnTelegram.setOnClickListener {
            openOfficialTelegramChannel()
        }
        // Example: with no release known a click checks again. With a release and an existing
        // verified file it installs. With permission missing it opens settings. Otherwise it
        // downloads.
        btnUpdate.setOnClickListener {
            if (updateBusy) return@setOnClickListener
            val release = availableRelease
            if (release == null) {
                checkForUpdate()
            } else {
                val apk = verifiedApk
                if (apk != null && apk.isFile) {
                    launchInstaller(apk)
                } else if (AppUpdateManager.needsUnknownSourcesPermission(requireContext())) {
                    requestUnknownSourcesPermission()
                } else {
                    startUpdate(release)
                }
            }
        }
        // Start at the top with the update button focused.
        scroll.post {
            // Posting defers this until after the first layout, when scrolling and focus requests
            // take effect.
            scroll.scrollTo(0, 0)
            btnUpdate.requestFocus()
        }
        refreshDeviceStats()
        checkForUpdate()
    }

    private fun openOfficialTelegramChannel() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_TELEGRAM_URL))
        // Both a missing handler (resolveActivity returns null) and an exception from
        // startActivity end up as false, which shows the toast.
        val opened = runCatching {
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
                true
            } else false
        }.getOrDefault(false)
        if (!opened) {
            DeltaToast.long(requireContext(), uiText(R.string.runtime_no_app_can_open_telegram_channel))
        }
    }

    private fun refreshDeviceStats() {
        val root = view ?: return
        // Placeholder text stays visible until the heartbeat finishes.
        root.findViewById<TextView>(R.id.tvOnlineUsers).text = uiText(R.string.runtime_text_1b93795b)
        root.findViewById<TextView>(R.id.tvInstalledDevices).text = uiText(R.string.runtime_text_1b93795b)
        viewLifecycleOwner.lifecycleScope.launch {
            val result = DevicePresenceManager.heartbeat(requireContext(), true)
            // The view may have been destroyed while heartbeat was suspended. A null result fills
            // both fields with a dash.
            val currentRoot = view ?: return@launch
            currentRoot.findViewById<TextView>(R.id.tvOnlineUsers).text = result?.onlineUsers?.toString() ?: "—"
            currentRoot.findViewById<TextView>(R.id.tvInstalledDevices).text = result?.installedDevices?.toString() ?: "—"
        }
    }

    private fun checkForUpdate() {
        // Without a view nothing runs and the state fields are left as they were.
        val root = view ?: return
        // Clearing the release and APK first means a click during or after a failed check cannot
        // reuse stale values.
        availableRelease = null
        verifiedApk = null
        updateBusy = true
        // Hides any progress bar left over from an earlier download.
        root.findViewById<View>(R.id.updateProgress).visibility = View.GONE
        updateStatus(uiText(R.string.runtime_checking_for_new_version), uiText(R.string.runtime_checking), true)

        viewLifecycleOwner.lifecycleScope.launch {
            // Each of the three outcomes clears updateBusy and leaves the button enabled with a
            // label that matches the next action.
            when (val result = AppUpdateManager.check(requireContext())) {
                is AppUpdateManager.CheckResult.Available -> {
                    updateBusy = false
                    availableRelease = result.release
                    val notes = root.findViewById<TextView>(R.id.tvUpdateNotes)
                    notes.text = result.release.notes
                    // Notes are hidden when the release has none or only whitespace.
                    notes.visibility = if (result.release.notes.isNotBlank()) View.VISIBLE else View.GONE
                    updateStatus(
                        uiText(R.string.runtime_new_app_version_value_value, result.release.versionName, result.release.versionCode),
                        uiText(R.string.runtime_update_upper),
                        true,
                    )
                }
                AppUpdateManager.CheckResult.UpToDate -> {
                    updateBusy = false
                    root.findViewById<View>(R.id.tvUpdateNotes).visibility = View.GONE
                    updateStatus(
                        uiText(R.string.runtime_you_have_latest_app_version),
                        uiText(R.string.runtime_check_again),
                        true,
                    )
                }
                is AppUpdateManager.CheckResult.Error -> {
                    updateBusy = false
                    root.findViewById<View>(R.id.tvUpdateNotes).visibility = View.GONE
                    updateStatus(result.message, uiText(R.string.runtime_try_again), true)
                }
            }
        }
    }

    private fun requestUnknownSourcesPermission() {
        val settingsIntent = AppUpdateManager.unknownSourcesSettingsIntent(requireContext())
        // A null intent means there is no settings screen to send the user to, so only the status
        // changes.
        if (settingsIntent == null) {
            // No settings screen to open; the permission cannot be granted from here.
            updateStatus(uiText(R.string.runtime_installation_permission_not_enabled), uiText(R.string.runtime_try_again), true)
            return
        }
        updateStatus(uiText(R.string.runtime_allow_installing_apps_then_return), uiText(R.string.runtime_waiting_for_permission), true)
        // The user returns through unknownSourcesLauncher's callback, which re-checks the
        // permission.
        unknownSourcesLauncher.launch(settingsIntent)
    }

    private fun startUpdate(release: AppUpdateManager.Release) {
        val root = view ?: return
        updateBusy = true
        val progress = root.findViewById<ProgressBar>(R.id.updateProgress).apply {
            this.progress = 0
            visibility = View.VISIBLE
        }
        updateStatus(uiText(R.string.runtime_downloading_version_value_percent, release.versionName, 0), uiText(R.string.runtime_downloading), true)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Progress updates are posted to the view so they run on its UI thread. The safe
                // call drops updates once the view is gone.
                val apk = AppUpdateManager.downloadAndVerify(requireContext(), release) { percent ->
                    view?.post {
                        progress.progress = percent
                        updateStatus(uiText(R.string.runtime_downloading_version_value_percent, release.versionName, percent), uiText(R.string.runtime_downloading), true)
                    }
                }
                // Kept so that if the installer cannot start, or permission is missing, the next
                // click reuses this file.
                verifiedApk = apk
                updateBusy = false
                progress.progress = 100
                updateStatus(uiText(R.string.runtime_apk_verified_confirm_update_on_android), uiText(R.string.runtime_open_installation), true)
                launchInstaller(apk)
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope, such as on view destruction, is not
                // reported as a failed update.
                throw exception
            } catch (exception: Exception) {
                updateBusy = false
                progress.visibility = View.GONE
                // A null or blank exception message falls back to a generic failure text.
                updateStatus(exception.message.orEmpty().ifBlank { uiText(R.string.runtime_update_failed_existing_app_unchanged) }, uiText(R.string.runtime_try_again), true)
            }
        }
    }

    private fun launchInstaller(apk: java.io.File) {
        // Checked here as well because the click path with a cached APK reaches this method
        // directly, without going through startUpdate.
        if (AppUpdateManager.needsUnknownSourcesPermission(requireContext())) {
            requestUnknownSourcesPermission()
            return
        }
        val activity = requireActivity()
        val started = AppUpdateManager.launchInstaller(activity, apk)
        // verifiedApk is kept, so the next click tries the installer again.
        if (!started) {
            updateStatus(uiText(R.string.runtime_android_installation_screen_not_found), uiText(R.string.runtime_try_again), true)
        }
    }

    private fun updateStatus(message: String, buttonText: String, buttonEnabled: Boolean) {
        // Every status change goes through here, and calls made without a view are silently
        // dropped.
        val root = view ?: return
        root.findViewById<TextView>(R.id.tvUpdateStatus).text = message
        root.findViewById<Button>(R.id.btnUpdate).apply {
            text = buttonText
            isEnabled = buttonEnabled
        }
    }

    private fun handleNavigationKey(scroll: ScrollView, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled. Key-up returns false, leaving it to the default
        // handling.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            // Back is always consumed, even when the host is not a HomeActivity.
            KeyEvent.KEYCODE_BACK -> {
                (activity as? HomeActivity)?.revealMainMenu()
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                scroll.smoothScrollBy(0, -scrollStepPx())
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                scroll.smoothScrollBy(0, scrollStepPx())
                true
            }
            // Left is consumed only if the activity reports it handled the key. Otherwise normal
            // focus movement applies.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(keyCode) == true
            }
            else -> false
        }
    }

    /**
     * Converts 180 dp to pixels. For example, density 2.0 gives 360 px and density 1.5 gives 270
     * px.
     */
    private fun scrollStepPx(): Int =
        (180f * resources.displayMetrics.density).toInt()

    /**
     * Holds the channel address opened by openOfficialTelegramChannel.
     */
    private companion object {
        const val OFFICIAL_TELEGRAM_URL = "https://t.me/SampleAppChannel"
    }
}
