/*
 * Holds the settings screen's view binding in _b from onCreateView to onDestroyView, and reads it
 * as b only while a view exists. onViewCreated builds the localized label lists, binds the
 * spinners, the left navigation and the buttons, and then loads every stored value in a
 * view-scoped coroutine. Each spinner position is an index into the value/label pair lists
 * declared here, and the same lists are passed to the save functions to turn positions back into
 * stored values. Backup export, backup import and diagnostics export go through document-picker
 * launchers, and fall back to fixed public or app folders when no picker app exists. onResume
 * re-reads only the summary texts, because screens opened from here change them.
 */
package com.example.tviptv.ui.screens

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.BuildConfig
import com.example.tviptv.R
import com.example.tviptv.cache.CacheManager
import com.example.tviptv.databinding.FragmentSettingsBinding
import com.example.tviptv.epg.EpgRefreshScheduler
import com.example.tviptv.localization.AppLanguageManager
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.subtitles.OpenSubtitlesLanguageCatalog
import com.example.tviptv.ui.DeviceCompatibilityActivity
import com.example.tviptv.ui.DvrRecordingsActivity
import com.example.tviptv.ui.ProviderAccountsActivity
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.AppearanceStudioActivity
import com.example.tviptv.ui.epg.EpgMappingsActivity
import com.example.tviptv.ui.epg.EpgRemindersActivity
import com.example.tviptv.ui.profiles.ProfilesActivity
import com.example.tviptv.ui.tv.ManageMediaCategoriesActivity
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.tv.TvManageCategoriesActivity
import com.example.tviptv.ui.util.DeltaToast
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home > Settings. Each card's fields are filled from the saved preferences when the view is
 * created, and each button hands its work to the matching piece beside this file (saveTvSettings,
 * ManualRefresh, ExportBackupTask, ...). The left list jumps between the cards.
 */
class SettingsFragment : Fragment() {

    /**
     * Null once the view is destroyed; work that can outlive the view checks it instead of b.
     */
    internal var _b: FragmentSettingsBinding? = null
    /**
     * Throws a NullPointerException before onCreateView or after onDestroyView, so code that can
     * run after a suspension reads _b instead.
     */
    internal val b: FragmentSettingsBinding get() = _b!!

    /**
     * Codes picked in the subtitle language dialog, in the order they are searched.
     */
    internal var selectedSubtitleLanguageCodes: List<String> = OpenSubtitlesLanguageCatalog.defaultCodes

    /**
     * Stored value first, shown label second; the spinner position indexes these lists.
     */
    private val dohProviders = listOf(
        "cloudflare" to "Cloudflare",
        "google" to "Google",
        "quad9" to "Quad9",
    )
    /**
     * These four lists are assigned in onViewCreated because their labels come from uiText;
     * touching them earlier throws UninitializedPropertyAccessException. The first value of each
     * pair is what gets stored, and the list order is the spinner order.
     */
    private lateinit var liveBufferProfiles: List<Pair<String, String>>
    private lateinit var decoderModeItems: List<Pair<PlayerRuntimeSettings.DecoderMode, String>>
    private lateinit var subtitleTextColors: List<Pair<String, String>>
    private lateinit var subtitleEdgeStyles: List<Pair<String, String>>

    /**
     * Kept in memory so each bigger or smaller press steps from the last value; loadSettings
     * clamps the stored value into 2..10.
     */
    private var subtitleFontPct = DEFAULT_SUBTITLE_FONT_PCT

    /**
     * The launchers are registered as field initializers, because registerForActivityResult must
     * be called before the fragment is created. The export task runs on the fragment's
     * lifecycleScope, not the view's, so a view recreated mid-export does not cancel it.
     */
    private val exportBackupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        // A cancelled picker returns null and nothing is written.
        if (uri != null) lifecycleScope.launch { ExportBackupTask(this@SettingsFragment, uri).run() }
    }

    /**
     * The MIME list is passed at launch time; a null uri means the user backed out and no import
     * starts.
     */
    private val importBackupLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { BackupImportTask(this@SettingsFragment, uri).run() }
    }

    private val exportDiagnosticsLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { DiagnosticsExportTask(this@SettingsFragment, uri).run() }
    }

    /**
     * The view is not attached to container here; the fragment manager adds it, and the binding
     * stays in _b until onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSettingsBinding.inflate(inflater, container, false)
        _b = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pair lists are built here and not at construction, because uiText needs resources
        // that are only reachable once the fragment is attached.
        liveBufferProfiles = listOf(
            "stable" to uiText(R.string.settings_buffer_stable),
            "fast" to uiText(R.string.settings_buffer_fast),
        )
        decoderModeItems = listOf(
            PlayerRuntimeSettings.DecoderMode.AUTO to uiText(R.string.runtime_automatic),
            PlayerRuntimeSettings.DecoderMode.COMPATIBILITY to uiText(R.string.settings_decoder_compatibility),
            PlayerRuntimeSettings.DecoderMode.PLATFORM_ONLY to uiText(R.string.settings_decoder_platform_only),
        )
        subtitleTextColors = listOf(
            "white" to uiText(R.string.settings_color_white),
            "yellow" to uiText(R.string.settings_color_yellow),
            "cyan" to uiText(R.string.settings_color_cyan),
        )
        subtitleEdgeStyles = listOf(
            "none" to uiText(R.string.settings_edge_none),
            "outline" to uiText(R.string.settings_edge_outline),
            "shadow" to uiText(R.string.settings_edge_shadow),
        )
        // Spinners get only the labels; the stored value for a position is read back from the same
        // pair list at that index.
        bindSpinner(b.spDohProvider, dohProviders.map { it.second })
        bindSpinner(b.spLiveBuffer, liveBufferProfiles.map { it.second })
        bindSpinner(b.spDecoderMode, decoderModeItems.map { it.second })
        bindSpinner(b.spSubTextColor, subtitleTextColors.map { it.second })
        bindSpinner(b.spSubEdgeStyle, subtitleEdgeStyles.map { it.second })
        setupNavigation()
        setupButtons()
        // loadSettings suspends on many preference reads, so it runs on the view's lifecycle scope
        // and is cancelled if the view goes away first.
        viewLifecycleOwner.lifecycleScope.launch {
            loadSettings()
            // Attached only after loading, so filling the box does not count as a change.
            _b?.cbSubAuto?.setOnCheckedChangeListener { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { saveSubtitlePreferences() }
            }
        }
    }

    /**
     * The _b check is needed because viewLifecycleOwner throws IllegalStateException when no view
     * exists.
     */
    override fun onResume() {
        super.onResume()
        // The summaries change in screens opened from here, so they are read again on return.
        if (_b != null) viewLifecycleOwner.lifecycleScope.launch { refreshSummaries() }
    }

    /**
     * _b is cleared before super, so pending callbacks that check _b stop touching views of the
     * dead layout.
     */
    override fun onDestroyView() {
        _b = null
        super.onDestroyView()
    }

    /**
     * With no context, because the fragment is detached, the message is dropped and nothing is
     * thrown.
     */
    internal fun toast(message: String) {
        val ctx = context ?: return
        DeltaToast.show(ctx, message, false)
    }

    private fun bindSpinner(spinner: Spinner, labels: List<String>) {
        val adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    /**
     * The list order sets the navigation rows; a click looks up the card by the row position, so
     * rows and cards must stay in the same order.
     */
    private fun setupNavigation() {
        val sections = listOf(
            uiText(R.string.settings_section_account) to b.settingsAccountCard,
            uiText(R.string.settings_section_appearance) to b.settingsAppearanceCard,
            uiText(R.string.settings_section_playback) to b.settingsLibraryPlaybackCard,
            uiText(R.string.settings_section_network) to b.settingsNetworkCard,
            uiText(R.string.settings_section_metadata) to b.settingsMetadataCard,
            uiText(R.string.settings_section_subtitles) to b.settingsSubtitlesCard,
            uiText(R.string.settings_section_subtitle_style) to b.settingsSubtitleStyleCard,
            uiText(R.string.settings_section_audio) to b.settingsAudioCard,
            uiText(R.string.settings_section_storage) to b.settingsStorageCard,
        )
        // On a click the page title becomes the section name, the scroll view moves to the card,
        // and focus goes to the next focusable view below the card when that view lies inside the
        // card. Otherwise the card itself takes focus, so focus never lands in a neighbouring
        // card.
        val adapter = SimpleRowAdapter(onClick = { position ->
            val (title, card) = sections.getOrNull(position) ?: return@SimpleRowAdapter
            val binding = _b ?: return@SimpleRowAdapter
            binding.settingsPageTitle.text = title
            binding.settingsScroll.smoothScrollTo(0, offsetInScroll(card, binding.settingsScroll))
            card.focusSearch(View.FOCUS_DOWN)?.takeIf { isInside(it, card) }?.requestFocus()
                ?: card.requestFocus()
        })
        b.settingsNav.layoutManager = LinearLayoutManager(requireContext())
        b.settingsNav.adapter = adapter
        adapter.submit(sections.map { (title, card) -> RowItem(title = title, payload = card.id) })
        b.settingsPageTitle.text = uiText(R.string.settings_title)
        b.settingsPageDescription.text = uiText(R.string.settings_description)
    }

    /**
     * The cards sit inside rows, so their top is summed up through the parents until the scroll
     * view's content.
     */
    private fun offsetInScroll(view: View, scroll: View): Int {
        // Adds each view's top while walking up, and stops at the child of scroll, whose own top
        // is not added. For example, a card at top 40 inside a row at top 300 inside the scroll
        // content gives 40 + 300 = 340. If scroll is not an ancestor, the walk stops at the first
        // parent that is not a View.
        var top = 0
        var current: View = view
        while (current.parent !== scroll) {
            top += current.top
            current = current.parent as? View ?: break
        }
        return top
    }

    /**
     * The walk starts at the view itself, so a view counts as inside itself.
     */
    private fun isInside(view: View, container: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === container) return true
            current = current.parent as? View
        }
        return false
    }

    private fun setupButtons() {
        // The save calls get the same pair lists the spinners were bound from, so a selected
        // position maps back to its stored value.
        b.btnSaveNetwork.setOnClickListener { launchUi { saveNetworkSettings(dohProviders) } }
        b.btnSaveTvPlayback.setOnClickListener { launchUi { saveTvSettings(liveBufferProfiles, decoderModeItems) } }
        b.btnSaveAudio.setOnClickListener { launchUi { saveAudioSettings() } }
        b.btnSaveSubtitleStyle.setOnClickListener { launchUi { saveSubtitleSettings(subtitleTextColors, subtitleEdgeStyles) } }
        b.btnSaveTmdb.setOnClickListener { launchUi { saveTmdbSettings() } }
        b.btnSaveOsub.setOnClickListener { launchUi { saveOpenSubtitlesSettings() } }
        b.btnSubtitleLanguages.setOnClickListener { showSubtitleLanguagesDialog() }
        // Each press moves the size by one step; at a bound the value stays put but is still
        // written.
        b.btnSubBigger.setOnClickListener { launchUi { changeSubtitleSize(+1) } }
        b.btnSubSmaller.setOnClickListener { launchUi { changeSubtitleSize(-1) } }

        b.btnRefreshNow.setOnClickListener { startManualRefresh(catalogOnly = false) }
        b.btnRefreshCatalog.setOnClickListener { startManualRefresh(catalogOnly = true) }
        // The status line and the toast only say the EPG refresh was queued; the scheduler does
        // the work outside this screen.
        b.btnRefreshEpg.setOnClickListener {
            EpgRefreshScheduler.runNow(requireContext(), true)
            val message = uiText(R.string.runtime_epg_refresh_queued_10481396)
            b.tvEpgRefreshStatus.text = message
            toast(message)
        }
        b.btnClearCache.setOnClickListener {
            // The application context is taken while the fragment is attached, so the IO work does
            // not depend on the fragment afterwards.
            val appContext = requireContext().applicationContext
            launchUi {
                withContext(Dispatchers.IO) { CacheManager.clearAll(appContext) }
                toast(uiText(R.string.runtime_cleared_a5654a37))
            }
        }
        b.btnClearSubCache.setOnClickListener { launchUi { clearSubtitleCache() } }

        // launch throws ActivityNotFoundException when no installed app handles the
        // create-document intent, and the catch routes export to the fixed location instead.
        b.btnBackupExport.setOnClickListener {
            try {
                exportBackupLauncher.launch(BACKUP_FILE_NAME)
            } catch (_: ActivityNotFoundException) {
                // Devices without a document picker (common on TV) write to the fixed location.
                launchUi { exportBackupWithoutPicker() }
            }
        }
        b.btnBackupImport.setOnClickListener {
            try {
                importBackupLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
            } catch (_: ActivityNotFoundException) {
                // Without a picker, the import looks up the newest backup in the fixed location
                // instead of asking the user.
                val appContext = requireContext().applicationContext
                launchUi { importLatestBackupWithoutPicker(appContext) }
            }
        }
        b.btnExportDiagnostics.setOnClickListener {
            try {
                exportDiagnosticsLauncher.launch(DIAGNOSTICS_FILE_NAME)
            } catch (_: ActivityNotFoundException) {
                // diagnosticsText suspends, so the report is built inside the launched coroutine
                // and not in the click handler.
                launchUi { exportDiagnosticsWithoutPicker(diagnosticsText()) }
            }
        }

        b.btnAppLanguage.setOnClickListener { showAppLanguageDialog() }
        b.btnDeviceCompatibility.setOnClickListener { open(DeviceCompatibilityActivity::class.java) }
        b.btnAppearanceStudio.setOnClickListener { open(AppearanceStudioActivity::class.java) }
        b.btnProfiles.setOnClickListener { open(ProfilesActivity::class.java) }
        b.btnLogout.setOnClickListener { open(ProviderAccountsActivity::class.java) }
        b.btnDvrRecordings.setOnClickListener { open(DvrRecordingsActivity::class.java) }
        b.btnEpgMappings.setOnClickListener { open(EpgMappingsActivity::class.java) }
        b.btnReminders.setOnClickListener { open(EpgRemindersActivity::class.java) }
        b.btnTvManage.setOnClickListener { open(TvManageCategoriesActivity::class.java) }
        // The "MOVIE" and "SERIES" strings pick which media type the shared management screen
        // edits.
        b.btnMoviesManage.setOnClickListener {
            startActivity(
                Intent(requireContext(), ManageMediaCategoriesActivity::class.java)
                    .putExtra(ManageMediaCategoriesActivity.EXTRA_TYPE, "MOVIE")
            )
        }
        b.btnSeriesManage.setOnClickListener {
            startActivity(
                Intent(requireContext(), ManageMediaCategoriesActivity::class.java)
                    .putExtra(ManageMediaCategoriesActivity.EXTRA_TYPE, "SERIES")
            )
        }
        // This entry passes false in the setup-mode extra, unlike the startup flow.
        b.btnStartupCategories.setOnClickListener {
            startActivity(
                Intent(requireContext(), StartupCategorySetupActivity::class.java)
                    .putExtra(StartupCategorySetupActivity.EXTRA_SETUP_MODE, false)
            )
        }
    }

    private fun open(activity: Class<*>) {
        startActivity(Intent(requireContext(), activity))
    }

    /**
     * Runs on the view's lifecycle, so work still pending when the view goes away is cancelled.
     */
    private fun launchUi(block: suspend () -> Unit) {
        // Returns without running block when no view exists, because viewLifecycleOwner would
        // throw.
        if (_b == null) return
        viewLifecycleOwner.lifecycleScope.launch { block() }
    }

    /**
     * Uses the fragment's lifecycleScope, so a refresh survives a recreated view. The disabled
     * refresh button also tells refreshSummaries to leave the status text alone.
     */
    private fun startManualRefresh(catalogOnly: Boolean) {
        val appContext = requireContext().applicationContext
        // ManualRefresh enables both buttons again when it ends, whatever the outcome.
        b.btnRefreshNow.isEnabled = false
        b.btnRefreshCatalog.isEnabled = false
        lifecycleScope.launch { ManualRefresh(appContext, this@SettingsFragment, catalogOnly).run() }
    }

    /**
     * Every value is read before the binding is touched, because each first() suspends and the
     * view may be destroyed in between; _b is then checked once.
     */
    private suspend fun loadSettings() {
        val ctx = context ?: return
        val dohEnabled = AppPrefs.dohEnabledFlow(ctx).first()
        val dohProvider = AppPrefs.dohProviderFlow(ctx).first()
        val showEpg = AppPrefs.tvShowEpgFlow(ctx).first()
        val showLogo = AppPrefs.tvShowLogoFlow(ctx).first()
        val compact = AppPrefs.tvCompactFlow(ctx).first()
        val fontScale = AppPrefs.tvFontScaleFlow(ctx).first()
        val epgShift = AppPrefs.epgTimeShiftMinutesFlow(ctx).first()
        val bufferProfile = AppPrefs.liveBufferProfileFlow(ctx).first()
        val maxRetries = AppPrefs.playbackMaxRetriesFlow(ctx).first()
        val lastChannelToggle = AppPrefs.tvLastChannelToggleFlow(ctx).first()
        val dvrEnabled = AppPrefs.dvrEnabledFlow(ctx).first()
        // The decoder mode is read directly rather than from a flow.
        val decoderMode = PlayerRuntimeSettings.decoderMode(ctx)
        val audioAuto = AppPrefs.audioAutoFlow(ctx).first()
        val audioLangs = AppPrefs.audioLangsFlow(ctx).first()
        val subAuto = AppPrefs.subtitleAutoFlow(ctx).first()
        val subLangs = AppPrefs.subtitleLangsFlow(ctx).first()
        val padding = AppPrefs.subtitlePaddingPctFlow(ctx).first()
        val delayMs = AppPrefs.subtitleDelayMsFlow(ctx).first()
        val background = AppPrefs.subtitleBackgroundEnabledFlow(ctx).first()
        val backgroundOpacity = AppPrefs.subtitleBackgroundOpacityPctFlow(ctx).first()
        val textColor = AppPrefs.subtitleTextColorFlow(ctx).first()
        val edgeStyle = AppPrefs.subtitleEdgeStyleFlow(ctx).first()
        val bold = AppPrefs.subtitleBoldFlow(ctx).first()
        val cacheDays = AppPrefs.subtitleCacheDaysFlow(ctx).first()
        val cacheMaxMb = AppPrefs.subtitleCacheMaxMbFlow(ctx).first()
        val fontPct = AppPrefs.subtitleFontPctFlow(ctx).first()
        val tmdbKey = AppPrefs.tmdbApiKeyFlow(ctx).first()
        val tmdbLang = AppPrefs.tmdbLangFlow(ctx).first()
        val osubKey = AppPrefs.osubApiKeyFlow(ctx).first()
        val osubUser = AppPrefs.osubUserFlow(ctx).first()
        val osubPass = AppPrefs.osubPassFlow(ctx).first()

        // Past this check the fields are filled without further suspension, except for
        // refreshSummaries at the end, which checks _b itself.
        val binding = _b ?: return
        binding.cbDoh.isChecked = dohEnabled
        // indexOfFirst gives -1 for a stored value that is not in the list, and coerceAtLeast(0)
        // then selects the first entry. The other spinners fall back the same way.
        binding.spDohProvider.setSelection(dohProviders.indexOfFirst { it.first == dohProvider }.coerceAtLeast(0))

        binding.cbTvShowEpg.isChecked = showEpg
        binding.cbTvShowLogo.isChecked = showLogo
        binding.cbTvCompact.isChecked = compact
        // Only a scale of exactly 1 checks the box; any other stored value leaves it unchecked.
        binding.cbTvBigFont.isChecked = fontScale == 1
        binding.etEpgTimeShiftMinutes.setText(epgShift.toString())
        binding.spLiveBuffer.setSelection(liveBufferProfiles.indexOfFirst { it.first == bufferProfile }.coerceAtLeast(0))
        binding.etMaxRetries.setText(maxRetries.toString())
        binding.cbLastChannelToggle.isChecked = lastChannelToggle
        binding.cbDvrEnabled.isChecked = dvrEnabled
        binding.spDecoderMode.setSelection(decoderModeItems.indexOfFirst { it.first == decoderMode }.coerceAtLeast(0))

        binding.cbAudioAuto.isChecked = audioAuto
        // A null or empty stored list is shown as the default languages, after the same
        // normalization the save applies.
        binding.etAudioLangs.setText(normalizedLanguages(audioLangs.orEmpty(), defaultValue = DEFAULT_AUDIO_LANGUAGES))

        binding.cbSubAuto.isChecked = subAuto
        selectedSubtitleLanguageCodes = OpenSubtitlesLanguageCatalog.normalizeSelection(subLangs.orEmpty())
        updateSubtitleLanguagesButton()
        binding.etSubPaddingPct.setText(padding.toString())
        binding.etSubDelayMs.setText(delayMs.toString())
        binding.cbSubBackground.isChecked = background
        binding.etSubBackgroundOpacityPct.setText(backgroundOpacity.toString())
        binding.spSubTextColor.setSelection(subtitleTextColors.indexOfFirst { it.first == textColor }.coerceAtLeast(0))
        binding.spSubEdgeStyle.setSelection(subtitleEdgeStyles.indexOfFirst { it.first == edgeStyle }.coerceAtLeast(0))
        binding.cbSubBold.isChecked = bold
        binding.etSubCacheDays.setText(cacheDays.toString())
        binding.etSubCacheMaxMb.setText(cacheMaxMb.toString())
        // The stored size is clamped for display and later steps, so a stored 15 shows as 10.
        subtitleFontPct = fontPct.coerceIn(MIN_SUBTITLE_FONT_PCT, MAX_SUBTITLE_FONT_PCT)
        binding.tvSubSizeValue.text = subtitleFontPct.toString()

        binding.etTmdbApiKey.setText(tmdbKey.orEmpty())
        binding.etTmdbLang.setText(tmdbLang.orEmpty())
        binding.etOsubApiKey.setText(osubKey.orEmpty())
        binding.etOsubUser.setText(osubUser.orEmpty())
        binding.etOsubPass.setText(osubPass.orEmpty())

        // Clears any "refresh queued" status text left over from an earlier view.
        binding.tvEpgRefreshStatus.text = ""
        refreshSummaries()
    }

    /**
     * Runs from loadSettings and again on every resume. The category counts are the sizes of the
     * parsed whitelist CSV, and the device profile name is looked up on the IO dispatcher.
     */
    private suspend fun refreshSummaries() {
        val ctx = context ?: return
        val lastSync = AppPrefs.lastSyncMsFlow(ctx).first()
        val tvCategories = AppPrefs.csvToCategoryIds(AppPrefs.tvCategoryWhitelistFlow(ctx).first()).size
        val movieCategories = AppPrefs.csvToCategoryIds(AppPrefs.movieCategoryWhitelistFlow(ctx).first()).size
        val seriesCategories = AppPrefs.csvToCategoryIds(AppPrefs.seriesCategoryWhitelistFlow(ctx).first()).size
        // With no saved credentials baseUrl is null, no lookup runs, and the device profile
        // summary is left empty.
        val baseUrl = AppPrefs.credsFlow(ctx).first()?.baseUrl
        val deviceProfile = withContext(Dispatchers.IO) {
            baseUrl?.let { DeviceIdentityStore.displayName(ctx, it) }
        }
        val binding = _b ?: return
        // While a manual refresh runs, the status text belongs to ManualRefresh.
        if (binding.btnRefreshNow.isEnabled) {
            binding.tvLastSync.text = uiText(
                R.string.settings_last_sync_value,
                if (lastSync > 0L) formatTime(ctx, lastSync) else uiText(R.string.runtime_never)
            )
        }
        binding.tvTvCategoriesSummary.text = uiText(R.string.settings_tv_categories_value, countLabel(tvCategories))
        binding.tvVodCategoriesSummary.text =
            uiText(R.string.settings_vod_categories_value, countLabel(movieCategories), countLabel(seriesCategories))
        binding.tvAppearanceSummary.text = AppearanceStore.currentNow(ctx).name
        binding.tvDeviceProfileSummary.text = deviceProfile.orEmpty()
        binding.tvAppLanguageSummary.text = AppLanguageManager.currentLanguageName(ctx)
    }

    /**
     * An empty whitelist means every category is shown.
     */
    private fun countLabel(count: Int): String =
        if (count == 0) uiText(R.string.settings_categories_all) else count.toString()

    /**
     * Uses the device's medium date format and its 12- or 24-hour time setting, joined by a space.
     */
    private fun formatTime(ctx: Context, ms: Long): String {
        val date = Date(ms)
        return "${DateFormat.getMediumDateFormat(ctx).format(date)} ${DateFormat.getTimeFormat(ctx).format(date)}"
    }

    /**
     * Splits on commas, semicolons and spaces, lowercases, and drops repeats; for example
     * "EN, de;en" gives "en,de". Nothing left gives defaultValue.
     */
    internal fun normalizedLanguages(raw: String, defaultValue: String): String =
        raw.split(',', ';', ' ', '\n', '\t')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(",")
            .ifBlank { defaultValue }

    /**
     * Codes are upper-cased for display only, so ["en", "de"] shows as "EN, DE" while the stored
     * codes stay lower case.
     */
    internal fun updateSubtitleLanguagesButton() {
        val binding = _b ?: return
        binding.btnSubtitleLanguages.text = uiText(
            R.string.settings_subtitle_languages_value,
            selectedSubtitleLanguageCodes.joinToString(", ") { it.uppercase(Locale.ROOT) }
        )
    }

    /**
     * checked is filled from the current selection and updated in place by the dialog's click
     * callback; on Save the codes are read back in the order of options.
     */
    private fun showSubtitleLanguagesDialog() {
        val ctx = context ?: return
        val options = OpenSubtitlesLanguageCatalog.orderedOptions(selectedSubtitleLanguageCodes)
        val checked = BooleanArray(options.size) { options[it].code in selectedSubtitleLanguageCodes }
        val labels = options.map { OpenSubtitlesLanguageCatalog.displayLabel(it) }.toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle(uiText(R.string.settings_subtitle_languages_title))
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(uiText(R.string.runtime_save_efc007a3)) { _, _ ->
                // Codes keep the order shown in the list, where the earlier picks come first.
                val picked = options.filterIndexed { index, _ -> checked[index] }.map { it.code }
                // Saving with nothing ticked restores the default codes instead of storing an
                // empty list.
                selectedSubtitleLanguageCodes = picked.ifEmpty { OpenSubtitlesLanguageCatalog.defaultCodes }
                updateSubtitleLanguagesButton()
                // If the view is already gone, the codes are updated in memory but nothing is
                // saved.
                val autoLoad = _b?.cbSubAuto?.isChecked ?: return@setPositiveButton
                launchUi {
                    SubtitleLanguageSave(this, autoLoad, selectedSubtitleLanguageCodes.joinToString(",")).run()
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    /**
     * Clamps before saving, so 10 + 1 stays 10 and 2 - 1 stays 2.
     */
    private suspend fun changeSubtitleSize(delta: Int) {
        val ctx = context ?: return
        subtitleFontPct = (subtitleFontPct + delta).coerceIn(MIN_SUBTITLE_FONT_PCT, MAX_SUBTITLE_FONT_PCT)
        AppPrefs.setSubtitleFontPct(ctx, subtitleFontPct)
        _b?.tvSubSizeValue?.text = subtitleFontPct.toString()
    }

    /**
     * The key and the user name are trimmed, but the password is stored exactly as typed, so
     * leading or trailing spaces in it are kept.
     */
    private suspend fun saveOpenSubtitlesSettings() {
        val ctx = context ?: return
        AppPrefs.saveOpenSubtitles(
            ctx,
            b.etOsubApiKey.text?.toString()?.trim().orEmpty(),
            b.etOsubUser.text?.toString()?.trim().orEmpty(),
            b.etOsubPass.text?.toString().orEmpty()
        )
        toast(uiText(R.string.runtime_saved_c0ae8f6e))
    }

    /**
     * The dialog closes on the first tap; an index outside options is ignored and leaves the
     * language as it was.
     */
    private fun showAppLanguageDialog() {
        val ctx = context ?: return
        val options = AppLanguageManager.options(ctx)
        AlertDialog.Builder(ctx)
            .setTitle(uiText(R.string.settings_app_language_title))
            .setSingleChoiceItems(
                options.map { it.displayName }.toTypedArray(),
                AppLanguageManager.selectedIndex()
            ) { dialog, which ->
                dialog.dismiss()
                val option = options.getOrNull(which) ?: return@setSingleChoiceItems
                // The activity is recreated in the new language by AppCompat.
                AppLanguageManager.applyLanguage(ctx.applicationContext, option.languageTag)
                _b?.tvAppLanguageSummary?.text = option.displayName
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    internal suspend fun finishBackupImport(ctx: Context) {
        BackupImportFinisher(ctx, this).run()
    }

    /**
     * Used when the document picker is missing or the picked file could not be written. The backup
     * goes to Downloads/Delta (Android 10+) or the app's documents folder.
     */
    internal suspend fun exportBackupWithoutPicker() {
        // The application context is used for the IO work, so the write does not hold on to the
        // fragment.
        val ctx = context?.applicationContext ?: return
        try {
            withContext(Dispatchers.IO) { BackupWriter(ctx).run() }
            toast(uiText(R.string.settings_backup_exported_to_value, backupLocationLabel(ctx)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The toast shows the exception message, or a generic "unknown" text when the
            // exception carries none.
            toast(uiText(R.string.settings_backup_export_failed_value, e.message ?: uiText(R.string.runtime_unknown_50d8b4a9)))
        }
    }

    /**
     * The label is built from the same constants that latestDirectBackupUri searches, so the shown
     * path and the import lookup name the same place.
     */
    private fun backupLocationLabel(ctx: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_FOLDER/$BACKUP_FILE_NAME"
        } else {
            legacyBackupFile(ctx).absolutePath
        }

    internal fun findLatestBackupUri(ctx: Context): Uri? = LatestBackupUriLookup(this, ctx).find()

    /**
     * The newest backup BackupWriter left: on Android 10+ the newest finished tviptv_backup*.zip in
     * Downloads/Delta (MediaStore numbers repeated names), before that the fixed file.
     */
    internal fun latestDirectBackupUri(ctx: Context): Uri? {
        // Before Android 10 there is one fixed backup file, and null is returned when it does not
        // exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = legacyBackupFile(ctx)
            return if (file.isFile) Uri.fromFile(file) else null
        }
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        // The LIKE pattern also matches copies that MediaStore renamed with a number.
        // RELATIVE_PATH is compared with a trailing slash, the form MediaStore stores, and
        // IS_PENDING = 0 skips files still being written.
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? AND " +
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.IS_PENDING} = 0"
        val args = arrayOf("tviptv_backup%.zip", "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_FOLDER/")
        // Newest modification first, so the first row of the cursor is the backup to use.
        val order = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        // query can return null, which yields null here; use closes the cursor in every case.
        return ctx.contentResolver.query(collection, projection, selection, args, order)?.use { cursor ->
            if (cursor.moveToFirst()) ContentUris.withAppendedId(collection, cursor.getLong(0)) else null
        }
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available, so the file then goes
     * to an internal backups folder.
     */
    private fun legacyBackupFile(ctx: Context): File {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: File(ctx.filesDir, "backups")
        return File(dir, BACKUP_FILE_NAME)
    }

    /**
     * Plain-text report for support: app, device, provider kind and host, and the main settings.
     * Credentials and tokens are masked.
     */
    internal suspend fun diagnosticsText(): String {
        // An empty string comes back when the fragment has no context.
        val ctx = context ?: return ""
        val account = ProviderAccountsStore.activeAccountNow(ctx)
        val creds = AppPrefs.credsFlow(ctx).first()
        val baseUrl = creds?.baseUrl
        val (dohEnabled, dohProvider) = AppPrefs.networkSettingsNow(ctx)
        val lastSync = AppPrefs.lastSyncMsFlow(ctx).first()
        // Suspending reads work inside buildString because it is inline, so the lambda runs in
        // this suspend function.
        val report = buildString {
            appendLine("TV IPTV diagnostics")
            appendLine("Created: ${formatTime(ctx, System.currentTimeMillis())}")
            appendLine("App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${BuildConfig.BUILD_TYPE}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            // A blank language tag means the app follows the system language, and the report
            // prints "system".
            appendLine("App language: ${AppLanguageManager.currentLanguageTag().ifBlank { "system" }}")
            appendLine("Provider type: ${account?.providerType?.name ?: "none"}")
            appendLine("Provider host: ${baseUrl?.let { DeviceIdentityStore.providerHost(it) } ?: "none"}")
            appendLine("Saved providers: ${ProviderAccountsStore.accountsNow(ctx).size}")
            appendLine(
                "Device identity: " +
                    (baseUrl?.let { withContext(Dispatchers.IO) { DeviceIdentityStore.displayName(ctx, it) } } ?: "none")
            )
            appendLine("DNS over HTTPS: ${if (dohEnabled) dohProvider else "off"}")
            appendLine("Last catalog refresh: ${if (lastSync > 0L) formatTime(ctx, lastSync) else "never"}")
            appendLine("Live buffer: ${AppPrefs.liveBufferProfileFlow(ctx).first()}")
            appendLine("Max retries: ${AppPrefs.playbackMaxRetriesFlow(ctx).first()}")
            appendLine("Decoder mode: ${PlayerRuntimeSettings.decoderMode(ctx).storedValue}")
            appendLine("DVR enabled: ${AppPrefs.dvrEnabledFlow(ctx).first()}")
            appendLine("EPG time shift (min): ${AppPrefs.epgTimeShiftMinutesFlow(ctx).first()}")
            appendLine("Subtitle languages: ${AppPrefs.subtitleLangsFlow(ctx).first().orEmpty()}")
            appendLine("Audio languages: ${AppPrefs.audioLangsFlow(ctx).first().orEmpty()}")
            // Only whether a key exists is written, never the key itself.
            appendLine("TMDB key set: ${!AppPrefs.tmdbApiKeyFlow(ctx).first().isNullOrBlank()}")
            // Bytes are divided by 1024 with integer division, so 1500 bytes report as 1 KB.
            appendLine("Cache size (KB): ${withContext(Dispatchers.IO) { directorySize(ctx.cacheDir) } / 1024}")
            appendLine("Files size (KB): ${withContext(Dispatchers.IO) { directorySize(ctx.filesDir) } / 1024}")
        }
        // Redaction runs on the whole report at the end, so every line passes through it,
        // including any added later.
        return SensitiveDataRedactor.redact(report)
    }

    /**
     * walkTopDown also descends into subfolders; only regular files add to the total.
     */
    private fun directorySize(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * The payload is built by the caller, so a picker-based export and this fallback write the
     * same text.
     */
    internal suspend fun exportDiagnosticsWithoutPicker(payload: String) {
        val ctx = context ?: return
        try {
            withContext(Dispatchers.IO) { DirectDiagnosticsWriter(this@SettingsFragment, ctx, payload).run() }
            toast(uiText(R.string.runtime_diagnostics_exported_c0168d08))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            toast(uiText(R.string.settings_diagnostics_export_failed_value, e.message ?: uiText(R.string.runtime_unknown_50d8b4a9)))
        }
    }

    /**
     * Writes the report to Downloads/Delta on Android 10+, or to the app's documents folder before
     * that. Throws when the file cannot be created.
     */
    internal fun writeDiagnosticsDirectly(ctx: Context, payload: String) {
        // Before Android 10 the file is written in place, and writeText replaces any earlier
        // report of the same name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: File(ctx.filesDir, "diagnostics")
            if (!dir.exists() && !dir.mkdirs()) error("Unable to create diagnostics directory")
            File(dir, DIAGNOSTICS_FILE_NAME).writeText(payload)
            return
        }
        val resolver = ctx.contentResolver
        // IS_PENDING = 1 keeps the new entry hidden from other apps until the write finishes and
        // the flag is cleared.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, DIAGNOSTICS_FILE_NAME)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + PUBLIC_FOLDER)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert returns null when MediaStore cannot create the entry, and that is turned into an
        // exception for the caller's failure toast.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Unable to create diagnostics file")
        try {
            DiagnosticsWriter(ctx, uri, payload).write()
            // Clearing IS_PENDING publishes the finished file.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Throwable) {
            // A failed write deletes the half-made entry before rethrowing, so no empty or partial
            // report stays in Downloads.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    companion object {
        private const val BACKUP_FILE_NAME = "tviptv_backup.zip"
        private const val DIAGNOSTICS_FILE_NAME = "tviptv_diagnostics.txt"
        private const val PUBLIC_FOLDER = "Delta"
        /**
         * Used when the stored audio language list is empty or holds only separators.
         */
        private const val DEFAULT_AUDIO_LANGUAGES = "hr,en,bs,sr,de"
        /**
         * Subtitle size in the same units the size buttons step by one, limited to 2..10.
         */
        private const val DEFAULT_SUBTITLE_FONT_PCT = 7
        private const val MIN_SUBTITLE_FONT_PCT = 2
        private const val MAX_SUBTITLE_FONT_PCT = 10
    }
}
