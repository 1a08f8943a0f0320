/*
 * Lets the user edit an AppearanceProfile on a TV screen, then apply it, save it as a new theme or
 * delete it. onCreate loads the current profile into draft and wires each button to a chooser. It
 * also calls render(), which paints every control and the preview from draft. Each chooser opens a
 * single-choice dialog through showChoice, preselecting the nearest stored value, and passes the
 * pick to mutate; mutate turns a built-in profile into a custom copy and re-renders. Image imports
 * go through a document or content picker and are stored on the IO dispatcher before they change
 * the draft. Apply, Save as and Delete hand draft to AppearanceStore in a coroutine and then close
 * the screen.
 */
package com.example.tviptv.ui.appearance

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.text.LineBreaker
import android.net.Uri
import android.os.Bundle
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityAppearanceStudioBinding
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only applyDraft, askThemeName and confirmDelete write through AppearanceStore; btnClose just
 * finishes, so edits held only in draft are dropped.
 */
class AppearanceStudioActivity : ResponsiveTvActivity() {
    private companion object {
        const val CURRENT_CUSTOM_ID = "custom_current"
        // Minimum screen width at which the preview is shown beside the controls.
        const val TWO_PANE_MIN_WIDTH_DP = 800
        // Largest image accepted for import as a background or logo.
        const val MAX_IMPORTED_IMAGE_BYTES = 25L * 1024L * 1024L
    }

    /**
     * Selects which launcher opens the picker and which profile field receives the imported image;
     * filePrefix starts the stored file name, e.g. logo_<millis>.img in copyAppearanceImage.
     */
    internal enum class ImageTarget(val filePrefix: String) {
        BACKGROUND("background"),
        LOGO("logo"),
    }

    private lateinit var binding: ActivityAppearanceStudioBinding
    /**
     * Profile being edited. It is assigned in onCreate before the first render. Choosing a theme
     * or resetting replaces it outright; every other edit goes through mutate.
     * importAppearanceImage checks isInitialized before touching it.
     */
    internal lateinit var draft: AppearanceProfile
    /**
     * True while render() writes view state. Setting isChecked on the checkboxes fires their
     * change listeners, and this flag stops those callbacks from calling mutate, which would
     * re-render from inside render.
     */
    private var rendering = false
    /**
     * Launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity reaches STARTED. Each target has a document launcher and a
     * content launcher. A null Uri means the user cancelled, and nothing happens.
     */
    private val backgroundPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.BACKGROUND) } }
    /**
     * Fallback launcher that launchImagePicker uses when no app resolves ACTION_OPEN_DOCUMENT.
     */
    private val backgroundContentPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.BACKGROUND) } }
    private val logoPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.LOGO) } }
    private val logoContentPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.LOGO) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppearanceStudioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs over the freshly inflated tree first, so every focusable text control already wraps
        // when render() fills in long value labels.
        configureAdaptiveTextBoxes(binding.root)
        applyStudioLayout()
        // draft must be set before the first render() call below, which reads it for every view.
        draft = AppearanceStore.currentNow(this)
        binding.btnClose.setOnClickListener { finish() }
        binding.btnTheme.setOnClickListener { chooseTheme() }
        binding.btnPalette.setOnClickListener { choosePalette() }
        binding.btnFocusColor.setOnClickListener { chooseFocusColor() }
        binding.btnFocusStyle.setOnClickListener { chooseFocusStyle() }
        binding.btnMenuLayout.setOnClickListener { chooseMenuLayout() }
        binding.btnMenuPosition.setOnClickListener { chooseMenuPosition() }
        binding.btnMenuDensity.setOnClickListener { chooseMenuDensity() }
        binding.btnMenuWidth.setOnClickListener { chooseMenuWidth() }
        binding.btnMenuHeight.setOnClickListener { chooseMenuHeight() }
        binding.btnMenuItemSize.setOnClickListener { chooseMenuItemSize() }
        binding.btnBackground.setOnClickListener { chooseBackground() }
        binding.btnCustomBackground.setOnClickListener {
            launchImagePicker(ImageTarget.BACKGROUND)
        }
        binding.btnBackgroundDim.setOnClickListener { chooseBackgroundDim() }
        binding.btnPanelOpacity.setOnClickListener { choosePanelOpacity() }
        binding.btnTextScale.setOnClickListener { chooseTextScale() }
        binding.btnMenuText.setOnClickListener { chooseMenuTextSize() }
        binding.btnComponentScale.setOnClickListener { chooseComponentScale() }
        binding.btnLogo.setOnClickListener { chooseLogo() }
        binding.btnLogoScale.setOnClickListener { chooseLogoScale() }
        // ----- Main page / live channels -----
        binding.btnTvLayout.setOnClickListener { chooseTvLayout() }
        binding.btnTvColumns.setOnClickListener { chooseTvColumns() }
        binding.btnTvCategoryWidth.setOnClickListener { chooseTvCategoryWidth() }
        binding.btnTvCategorySize.setOnClickListener { chooseTvCategorySize() }
        binding.btnTvChannelSize.setOnClickListener { chooseTvChannelSize() }
        binding.btnTvEpgWidth.setOnClickListener { chooseTvEpgWidth() }
        // ----- Movies / series -----
        binding.btnVodColumns.setOnClickListener { chooseVodColumns() }
        binding.btnVodListSize.setOnClickListener { chooseVodListSize() }
        binding.btnMoviesLayout.setOnClickListener { chooseMoviesLayout() }
        binding.btnMoviesCardSize.setOnClickListener { chooseMoviesCardSize() }
        binding.btnSeriesLayout.setOnClickListener { chooseSeriesLayout() }
        binding.btnSeriesCardSize.setOnClickListener { chooseSeriesCardSize() }
        binding.btnCorners.setOnClickListener { chooseCorners() }
        binding.btnFocus.setOnClickListener { chooseFocusIntensity() }
        // These listeners are attached before render(), so render's isChecked writes reach them.
        // The rendering check drops those programmatic changes, and only user toggles mutate the
        // draft.
        binding.cbShowTopBar.setOnCheckedChangeListener { _, checked ->
            if (!rendering) mutate { it.copy(showTopBar = checked) }
        }
        binding.cbShowMenuIcons.setOnCheckedChangeListener { _, checked ->
            if (!rendering) mutate { it.copy(showMenuIcons = checked) }
        }
        binding.cbAnimations.setOnCheckedChangeListener { _, checked ->
            if (!rendering) mutate { it.copy(animations = checked) }
        }
        // Apply, Save as and Delete each end with finish() once their store call returns inside a
        // coroutine.
        binding.btnApply.setOnClickListener { applyDraft() }
        binding.btnSaveAs.setOnClickListener { askThemeName() }
        // Reset assigns the default profile directly, bypassing mutate, so it is neither
        // normalized nor turned into a custom copy. Its own builtIn flag then decides what Apply
        // does.
        binding.btnReset.setOnClickListener {
            draft = AppearanceStore.defaultProfile
            render()
            DeltaToast.show(this, getString(R.string.appearance_factory_restored), false)
        }
        binding.btnDelete.setOnClickListener { confirmDelete() }
        // render runs before focusFirstControl, so the theme button already shows its value label
        // when focus is requested.
        render()
        focusFirstControl()
    }

    /**
     * Shows the preview beside the controls only on screens at least [TWO_PANE_MIN_WIDTH_DP] wide;
     * on narrower screens it is hidden so the controls keep their room.
     */
    private fun applyStudioLayout() {
        val screenWidthDp = resources.configuration.screenWidthDp
        // View.GONE removes the preview from layout entirely — no measure/layout/draw cost.
        binding.previewSurface.visibility = when {
            screenWidthDp >= TWO_PANE_MIN_WIDTH_DP -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Puts remote focus on the theme button when nothing has focus yet, retrying after the
     * next layout pass if the immediate requests fail.
     */
    private fun focusFirstControl() {
        // Returns early when a view already holds focus, so the calls from onWindowFocusChanged
        // never move the user's current position.
        if (currentFocus != null) return
        if (binding.btnTheme.requestFocus()) return
        // requestFocusFromTouch also leaves touch mode. Plain requestFocus fails in touch mode for
        // views that are not focusable in touch mode.
        if (binding.btnTheme.requestFocusFromTouch()) return
        // Posted so it runs after the pending layout pass; its result is not checked.
        binding.btnTheme.post { binding.btnTheme.requestFocusFromTouch() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each time the window regains focus, for example after a dialog closes, focus is restored
        // only if nothing holds it.
        if (hasFocus) focusFirstControl()
    }

    // Lets focusable text views grow vertically and wrap instead of clipping their text.
    private fun configureAdaptiveTextBoxes(view: View) {
        // Button, CheckBox and EditText are TextView subclasses, so this check covers them.
        // Non-focusable labels keep their layout.
        if (view is TextView && view.isFocusable) {
            view.layoutParams?.let { params ->
                if (params.height > 0) view.minimumHeight = max(view.minimumHeight, params.height)
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Reassigning layoutParams makes the view request a new layout with the changed
                // height.
                view.layoutParams = params
            }
            view.setHorizontallyScrolling(false)
            view.setSingleLine(false)
            view.setMaxLines(Int.MAX_VALUE)
            view.ellipsize = null
            view.setIncludeFontPadding(true)
            view.breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
            view.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
            // Vertical padding is only raised, never lowered: at least 6 dp for compound buttons
            // and 10 dp for other text views, e.g. 24 px for 10 dp at density 2.4.
            val extraVertical = dp(if (view is CompoundButton) 6 else 10)
            view.setPadding(view.paddingLeft, max(view.paddingTop, extraVertical), view.paddingRight, max(view.paddingBottom, extraVertical))
            // CompoundButtons are excluded explicitly because they are also Button subclasses;
            // only plain buttons get centered text.
            if (view is Button && view !is CompoundButton) {
                view.gravity = Gravity.CENTER
            }
        }
        if (view is ViewGroup) {
            // Recurses through every child, so nested containers are handled at any depth.
            for (index in 0 until view.childCount) configureAdaptiveTextBoxes(view.getChildAt(index))
        }
    }

    private fun chooseTheme() {
        // Profiles are loaded inside a lifecycle coroutine, and the dialog opens only after
        // allProfiles returns.
        lifecycleScope.launch {
            val themes = AppearanceStore.allProfiles(this@AppearanceStudioActivity)
            // When draft.id matches no loaded profile, indexOfFirst gives -1, which becomes 0, so
            // the first theme is preselected.
            val currentIndex = themes.indexOfFirst { it.id == draft.id }.coerceAtLeast(0)
            showChoice(getString(R.string.appearance_theme), themes.map { it.name }, currentIndex) { index ->
                draft = themes[index]
                render()
            }
        }
    }

    private fun choosePalette() {
        // Labels are built in entries order, so the picked index maps straight back to the enum
        // value; the other enum choosers rely on the same rule.
        val values = AppearancePalette.entries
        showChoice(
            getString(R.string.appearance_palette),
            values.map { paletteLabel(it) },
            values.indexOf(draft.palette)
        ) { index -> mutate { it.copy(palette = values[index]) } }
    }

    private fun chooseFocusColor() {
        val values = AppearanceFocusColor.entries
        showChoice(
            getString(R.string.appearance_focus_color),
            values.map { focusColorLabel(it) },
            values.indexOf(draft.focusColor)
        ) { index -> mutate { it.copy(focusColor = values[index]) } }
    }

    private fun chooseFocusStyle() {
        val values = AppearanceFocusStyle.entries
        showChoice(
            getString(R.string.appearance_focus_style),
            values.map { focusStyleLabel(it) },
            values.indexOf(draft.focusStyle)
        ) { index -> mutate { it.copy(focusStyle = values[index]) } }
    }

    private fun chooseMenuLayout() {
        val values = HomeMenuLayout.entries
        showChoice(
            getString(R.string.appearance_menu_layout),
            values.map { menuLayoutLabel(it) },
            values.indexOf(draft.menuLayout)
        ) { index ->
            mutate {
                val layout = values[index]
                // Changing layout resets the position to one valid for it: BOTTOM for horizontal,
                // LEFT for every other layout. This matches the pairs that chooseMenuPosition
                // offers.
                it.copy(
                    menuLayout = layout,
                    menuPosition = if (layout == HomeMenuLayout.HORIZONTAL) MenuPosition.BOTTOM else MenuPosition.LEFT
                )
            }
        }
    }

    private fun chooseMenuPosition() {
        // Only the positions that fit the current layout are offered. A stored position outside
        // the pair, e.g. LEFT with a horizontal layout, gives -1 and preselects the first entry.
        val values = if (draft.menuLayout == HomeMenuLayout.HORIZONTAL) {
            listOf(MenuPosition.TOP, MenuPosition.BOTTOM)
        } else {
            listOf(MenuPosition.LEFT, MenuPosition.RIGHT)
        }
        showChoice(
            getString(R.string.appearance_menu_position),
            values.map { menuPositionLabel(it) },
            values.indexOf(draft.menuPosition).coerceAtLeast(0)
        ) { index -> mutate { it.copy(menuPosition = values[index]) } }
    }

    private fun chooseMenuDensity() {
        val values = MenuDensity.entries
        showChoice(
            getString(R.string.appearance_menu_density),
            values.map { menuDensityLabel(it) },
            values.indexOf(draft.menuDensity)
        ) { index -> mutate { it.copy(menuDensity = values[index]) } }
    }

    /**
     * A stored width between steps preselects the nearest one. On a tie such as 300 dp, equally
     * far from 280 and 320, the first minimum wins, so 280 is checked.
     */
    private fun chooseMenuWidth() = chooseInt(
        R.string.appearance_menu_width,
        listOf(240, 280, 320, 360, 420, 520, 620),
        draft.menuWidthDp,
        "dp"
    ) { value -> mutate { profile -> profile.copy(menuWidthDp = value) } }

    private fun chooseMenuHeight() = chooseInt(
        R.string.appearance_menu_height,
        listOf(82, 96, 108, 124, 144, 176, 220),
        draft.menuHeightDp,
        "dp"
    ) { value -> mutate { profile -> profile.copy(menuHeightDp = value) } }

    /**
     * Width and height are chosen together as one preset; the stored pair preselects the preset
     * with the smallest summed difference, as worked out in choosePair.
     */
    private fun chooseMenuItemSize() = choosePair(
        R.string.appearance_menu_item_size,
        listOf(140 to 56, 178 to 72, 220 to 86, 260 to 104, 300 to 128),
        draft.menuItemWidthDp to draft.menuItemHeightDp
    ) { width, height -> mutate { it.copy(menuItemWidthDp = width, menuItemHeightDp = height) } }

    private fun chooseBackground() {
        // The custom image option is only offered once an image has been imported.
        val options = AppearanceBackground.entries.filter {
            it != AppearanceBackground.CUSTOM_IMAGE || draft.customBackgroundUri.isNullOrBlank().not()
        }
        showChoice(
            title = getString(R.string.appearance_background),
            labels = options.map { backgroundLabel(it) },
            selected = options.indexOf(draft.background).coerceAtLeast(0),
        ) { selected ->
            mutate { it.copy(background = options[selected]) }
        }
    }

    private fun chooseBackgroundDim() {
        // Percent steps; a stored 40 preselects 45, since |45 - 40| = 5 beats |30 - 40| = 10.
        val values = listOf(0, 15, 30, 45, 60, 75, 85)
        showChoice(
            title = getString(R.string.appearance_background_dim),
            labels = values.map { "$it%" },
            selected = closestIndex(values, draft.backgroundDimPercent),
        ) { selected -> mutate { it.copy(backgroundDimPercent = values[selected]) } }
    }

    private fun choosePanelOpacity() {
        // A stored 95 preselects 92, which is 3 away, against 5 for 100.
        val values = listOf(55, 65, 75, 85, 92, 100)
        showChoice(
            title = getString(R.string.appearance_panel_opacity),
            labels = values.map { "$it%" },
            selected = closestIndex(values, draft.panelOpacityPercent),
        ) { selected -> mutate { it.copy(panelOpacityPercent = values[selected]) } }
    }

    private fun chooseTextScale() {
        // A stored 105 is 5 away from both 100 and 110; closestIndex keeps the first, so 100 is
        // checked.
        val values = listOf(85, 100, 110, 120, 135)
        showChoice(
            title = getString(R.string.appearance_text_scale),
            labels = values.map { "$it%" },
            selected = closestIndex(values, draft.textScalePercent),
        ) { selected -> mutate { it.copy(textScalePercent = values[selected]) } }
    }

    private fun chooseMenuTextSize() {
        // Steps are shown in sp. menuTextSp also sizes the preview items, scaled by 0.68 in
        // previewItem.
        val values = listOf(16, 18, 20, 22, 24, 26, 28)
        showChoice(
            title = getString(R.string.appearance_menu_text),
            labels = values.map { "${it}sp" },
            selected = closestIndex(values, draft.menuTextSp),
        ) { selected -> mutate { it.copy(menuTextSp = values[selected]) } }
    }

    private fun chooseComponentScale() {
        val values = listOf(80, 90, 100, 110, 120, 135)
        chooseInt(
            titleRes = R.string.appearance_component_scale,
            values = values,
            current = draft.componentScalePercent,
            suffix = "%",
        ) { value -> mutate { it.copy(componentScalePercent = value) } }
    }

    private fun chooseLogo() {
        // hasLogo picks both the second label and the preselected row: 1 when a custom logo URI is
        // set, otherwise 0.
        val hasLogo = draft.customLogoUri.isNullOrBlank().not()
        showChoice(
            title = getString(R.string.appearance_logo),
            labels = listOf(
                getString(R.string.appearance_delta_logo),
                getString(
                    if (hasLogo) R.string.appearance_replace_logo else R.string.appearance_choose_logo,
                ),
            ),
            selected = if (hasLogo) 1 else 0,
        ) { selected ->
            if (selected == 0) mutate { it.copy(customLogoUri = null) }
            else launchImagePicker(ImageTarget.LOGO)
        }
    }

    private fun launchImagePicker(target: ImageTarget) {
        // Falls back to the content picker when no document picker can handle the request.
        val documentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // CATEGORY_OPENABLE limits matches to documents that can be opened as a stream, the
            // same kind that the OpenDocument contract requests.
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        // resolveActivity returns null when no installed app handles the intent; in that case the
        // content pickers are used instead.
        val canOpenDocuments = documentIntent.resolveActivity(packageManager) != null
        // launch can still throw, for example ActivityNotFoundException. runCatching turns that
        // into the import-failure toast instead of a crash.
        runCatching {
            if (canOpenDocuments) {
                when (target) {
                    ImageTarget.BACKGROUND -> backgroundPicker.launch(arrayOf("image/*"))
                    ImageTarget.LOGO -> logoPicker.launch(arrayOf("image/*"))
                }
            } else {
                when (target) {
                    ImageTarget.BACKGROUND -> backgroundContentPicker.launch("image/*")
                    ImageTarget.LOGO -> logoContentPicker.launch("image/*")
                }
            }
        }.onFailure { showImageImportFailure(it) }
    }

    private fun importAppearanceImage(source: Uri, target: ImageTarget) {
        // Returns without importing when draft has not been assigned yet, since mutate reads it.
        if (!::draft.isInitialized) return
        lifecycleScope.launch {
            // Any exception from storing the image lands in onFailure and becomes a long toast
            // carrying its message.
            runCatching {
                // The storing work runs on the IO dispatcher. onSuccess and onFailure resume on
                // the lifecycle scope's main dispatcher, where views and draft may be touched.
                withContext(Dispatchers.IO) {
                    storeAppearanceImage(
                        this@AppearanceStudioActivity,
                        source,
                        target,
                    )
                }
            }.onSuccess { stored ->
                mutate { current ->
                    when (target) {
                        // A new background also switches the background style to CUSTOM_IMAGE so
                        // the preview shows it at once; a new logo only replaces customLogoUri.
                        ImageTarget.BACKGROUND -> current.copy(
                            background = AppearanceBackground.CUSTOM_IMAGE,
                            customBackgroundUri = stored,
                        )
                        ImageTarget.LOGO -> current.copy(customLogoUri = stored)
                    }
                }
            }.onFailure { error -> showImageImportFailure(error) }
        }
    }

    /**
     * Copies the picked image into app-private storage and returns a file: URI string for it. It
     * throws IllegalStateException when the folder cannot be made, the stream cannot be opened,
     * the size passes the cap, or the bytes are not a decodable image.
     */
    internal fun copyAppearanceImage(source: Uri, target: ImageTarget): String {
        // mkdirs is tried only when the folder is absent, and a false result is treated as fatal.
        val folder = File(filesDir, "appearance_images").apply {
            if (!exists() && !mkdirs()) {
                throw IllegalStateException("Unable to create image directory")
            }
        }
        // The millisecond timestamp gives each import its own file, so a new import never
        // overwrites an earlier one.
        val destination = File(folder, "${target.filePrefix}_${System.currentTimeMillis()}.img")
        try {
            // Kotlin's use also accepts a null stream, so the null check can run inside it; the
            // stream is closed even when the copy throws.
            contentResolver.openInputStream(source).use { input ->
                if (input == null) throw IllegalStateException("Unable to open selected image")
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    // Bytes are counted as they stream, so an oversized file is rejected as soon
                    // as it passes the cap, without reading the rest. Exactly 26,214,400 bytes is
                    // still accepted; one more byte is not.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Imported images are capped at 25 MiB.
                        if (copied > 26_214_400L) {
                            throw IllegalStateException("Selected image is too large")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // With inJustDecodeBounds, decodeFile reads only the header and returns no bitmap. It
            // fills outWidth and outHeight, which stay non-positive when the file cannot be
            // decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(destination.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalStateException("Selected file is not an image")
            }
            return Uri.fromFile(destination).toString()
        } catch (error: Throwable) {
            // Deletes the partial or rejected copy before rethrowing, so a failed import leaves no
            // file behind.
            destination.delete()
            throw error
        }
    }

    private fun showImageImportFailure(error: Throwable?) {
        // Falls back to a generic string when the throwable or its message is null, then embeds
        // the detail in the failure text, shown with isLong set to true.
        val detail = error?.message ?: getString(R.string.runtime_unknown_50d8b4a9)
        DeltaToast.show(
            this,
            getString(R.string.runtime_import_failed_value_e32168fa, detail),
            true
        )
    }

    /**
     * Percent steps from 60 to 180; a stored 95 preselects 90, which is 5 away, against 5 for 100,
     * and the earlier step wins.
     */
    private fun chooseLogoScale() = chooseInt(
        R.string.appearance_logo_scale,
        listOf(60, 75, 90, 100, 115, 135, 160, 180),
        draft.logoScalePercent,
        "%"
    ) { value -> mutate { it.copy(logoScalePercent = value) } }

    /**
     * Category column width in dp; a stored 500 preselects 520, which is 20 away, against 40 for
     * 460.
     */
    private fun chooseTvCategoryWidth() = chooseInt(
        R.string.appearance_tv_category_width,
        listOf(280, 340, 400, 460, 520, 580, 620),
        draft.tvCategoryWidthDp,
        "dp"
    ) { value -> mutate { it.copy(tvCategoryWidthDp = value) } }

    private fun chooseTvLayout() {
        val values = TvDisplayStyle.entries
        showChoice(
            title = getString(R.string.appearance_tv_layout),
            labels = values.map { tvDisplayStyleLabel(it) },
            selected = values.indexOf(draft.tvDisplayStyle)
        ) { index ->
            mutate { it.copy(tvDisplayStyle = values[index]) }
        }
    }

    /**
     * Each preset trades list width against detail width: the list grows from 340 to 620 dp while
     * the detail shrinks from 560 to 320 dp.
     */
    private fun chooseTvColumns() = choosePair(
        R.string.appearance_tv_columns,
        listOf(340 to 560, 400 to 500, 470 to 430, 540 to 370, 620 to 320),
        draft.tvListWidthDp to draft.tvDetailWidthDp
    ) { list, detail ->
        mutate { it.copy(tvListWidthDp = list, tvDetailWidthDp = detail) }
    }

    /**
     * Text size in sp and row height in dp rise together in every preset, so larger text always
     * gets a taller row.
     */
    private fun chooseTvCategorySize() = choosePair(
        R.string.appearance_tv_category_size,
        listOf(18 to 50, 20 to 54, 22 to 58, 24 to 66, 27 to 76, 30 to 88),
        draft.tvCategoryTextSp to draft.tvCategoryRowHeightDp,
        "sp",
        "dp"
    ) { text, row -> mutate { it.copy(tvCategoryTextSp = text, tvCategoryRowHeightDp = row) } }

    /**
     * Same sp/dp pairing as the category size. A stored 18 × 70 scores 3 against 17 × 72 and 8
     * against 16 × 64, so 17 × 72 is checked.
     */
    private fun chooseTvChannelSize() = choosePair(
        R.string.appearance_tv_channel_size,
        listOf(14 to 56, 16 to 64, 17 to 72, 20 to 82, 23 to 94, 26 to 108),
        draft.tvChannelTextSp to draft.tvChannelRowHeightDp,
        "sp",
        "dp"
    ) { text, row -> mutate { it.copy(tvChannelTextSp = text, tvChannelRowHeightDp = row) } }

    /**
     * EPG width is a percent; a stored 50 ties 46 and 54 at 4 each and keeps 46.
     */
    private fun chooseTvEpgWidth() = chooseInt(
        R.string.appearance_tv_epg_width,
        listOf(30, 38, 46, 54, 62, 68, 72),
        draft.tvEpgWidthPercent,
        "%"
    ) { value -> mutate { it.copy(tvEpgWidthPercent = value) } }

    /**
     * The three column widths are picked as one preset. A stored 290 × 420 × 470 scores 60 against
     * 280 × 400 × 500 and 50 against 300 × 430 × 440, so the latter is checked.
     */
    private fun chooseVodColumns() = chooseTriple(
        R.string.appearance_vod_columns,
        listOf(
            Triple(240, 360, 560),
            Triple(280, 400, 500),
            Triple(300, 430, 440),
            Triple(340, 500, 380),
            Triple(400, 560, 320)
        ),
        Triple(draft.vodCategoryWidthDp, draft.vodListWidthDp, draft.vodDetailWidthDp)
    ) { category, list, detail ->
        mutate { it.copy(vodCategoryWidthDp = category, vodListWidthDp = list, vodDetailWidthDp = detail) }
    }

    private fun chooseVodListSize() {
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

    /**
     * Movies and series share chooseCatalogStyle and chooseCardSize; only the title and the
     * profile fields written differ.
     */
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

    /**
     * Shared preset table: the first four presets are taller than wide, e.g. 182 × 266, and the
     * last two are wider than tall, e.g. 280 × 180.
     */
    private fun chooseCardSize(
        titleRes: Int,
        current: Pair<Int, Int>,
        selected: (Int, Int) -> Unit,
    ) {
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

    /**
     * Generic over the setter: the callback receives the chosen enum value, not its index.
     */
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
     * Applies change, then normalized(). If the result is still built-in, asCustom rebuilds it
     * under the fixed id custom_current with the localized custom-theme name. Every chooser goes
     * through here and ends in render(), so each edit shows at once.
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

    /**
     * Built-in drafts are only activated; custom ones are saved with activate = true. The toast
     * and finish() run in the same coroutine, after the store call returns.
     */
    private fun applyDraft() {
        lifecycleScope.launch {
            if (draft.builtIn) {
                AppearanceStore.activate(this@AppearanceStudioActivity, draft)
            } else {
                AppearanceStore.saveCustom(this@AppearanceStudioActivity, draft, activate = true)
            }
            DeltaToast.show(
                this@AppearanceStudioActivity,
                getString(R.string.appearance_applied),
                isLong = true,
            )
            finish()
        }
    }

    private fun askThemeName() {
        val input = EditText(this).apply {
            // A built-in draft starts with an empty name field; a custom draft starts with its
            // current name and the cursor placed at the end.
            setText(if (draft.builtIn) "" else draft.name)
            hint = getString(R.string.appearance_name)
            setSingleLine(true)
            setPadding(dp(18), dp(12), dp(18), dp(12))
        }
        // lateinit lets the button listener below refer to dialog, which is assigned only after
        // the builder finishes.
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
            // Posted so the keyboard request runs after the focus change is processed.
            // SHOW_IMPLICIT marks it as an implicit request, which the system may decline.
            input.post {
                getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
            // The positive button is wired here so a blank name keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Surrounding spaces are trimmed before saving, so a name typed as "  Night " is
                // stored as "Night".
                val title = input.text?.toString().orEmpty().trim()
                if (title.isBlank()) return@setOnClickListener
                // A millisecond-based id makes each save a new profile, even when the draft came
                // from an existing custom one with the same name.
                val newProfile = draft.asCustom("custom_${System.currentTimeMillis()}", title)
                lifecycleScope.launch {
                    AppearanceStore.saveCustom(this@AppearanceStudioActivity, newProfile, activate = true)
                    // Dismiss and finish wait for saveCustom inside the coroutine, so the screen
                    // closes only after it returns.
                    dialog.dismiss()
                    finish()
                }
            }
        }
        dialog.show()
        // As with every dialog here, styleDialog is called after show().
        AppearanceRuntime.styleDialog(dialog)
    }

    private fun confirmDelete() {
        // Built-in profiles cannot be deleted; render also hides the delete button for them.
        if (draft.builtIn) return
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.appearance_delete_title)
            .setMessage(R.string.appearance_delete_message)
            .setPositiveButton(R.string.appearance_delete) { _, _ ->
                lifecycleScope.launch {
                    // Deletes by the draft.id read when the user confirms, then closes the studio.
                    AppearanceStore.deleteCustom(this@AppearanceStudioActivity, draft.id)
                    finish()
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }

    // Fills the studio screen from the current draft profile: theme name, preview panels,
    // every option button, checkbox and the summary line.
    fun render() {
        // rendering stays true for the whole pass, so the checkbox listeners ignore the isChecked
        // writes below.
        rendering = true
        // focusColors is computed once per render; its accent tints the preview title and the
        // accent stripe.
        val colors = AppearanceRuntime.focusColors(draft)
        binding.tvCurrentTheme.text = draft.name
        binding.tvPreviewTheme.text = draft.name
        binding.tvPreviewTheme.setTextColor(colors.accent)
        binding.previewAccent.setBackgroundColor(colors.accent)
        // The preview surface and menu panel get fresh drawables from AppearanceRuntime on each
        // call, so they follow the current draft.
        binding.previewSurface.background = AppearanceRuntime.appBackground(this, draft)
        binding.previewMenu.background = AppearanceRuntime.panelBackground(this, draft, true)
        binding.previewMenu.setPadding(dp(10), dp(10), dp(10), dp(10))
        // Each option button combines its title and current value through valueLabel, so the
        // choice is visible without opening the dialog.
        binding.btnTheme.text = valueLabel(getString(R.string.appearance_theme), draft.name)
        binding.btnPalette.text = valueLabel(getString(R.string.appearance_palette), paletteLabel(draft.palette))
        binding.btnFocusColor.text = valueLabel(getString(R.string.appearance_focus_color), focusColorLabel(draft.focusColor))
        binding.btnFocusStyle.text = valueLabel(getString(R.string.appearance_focus_style), focusStyleLabel(draft.focusStyle))
        binding.btnMenuLayout.text = valueLabel(getString(R.string.appearance_menu_layout), menuLayoutLabel(draft.menuLayout))
        binding.btnMenuPosition.text = valueLabel(getString(R.string.appearance_menu_position), menuPositionLabel(draft.menuPosition))
        binding.btnMenuDensity.text = valueLabel(getString(R.string.appearance_menu_density), menuDensityLabel(draft.menuDensity))
        binding.btnMenuWidth.text = valueLabel(getString(R.string.appearance_menu_width), "${draft.menuWidthDp}dp")
        binding.btnMenuHeight.text = valueLabel(getString(R.string.appearance_menu_height), "${draft.menuHeightDp}dp")
        binding.btnMenuItemSize.text = valueLabel(getString(R.string.appearance_menu_item_size), "${draft.menuItemWidthDp} × ${draft.menuItemHeightDp}dp")
        binding.btnBackground.text = valueLabel(getString(R.string.appearance_background), backgroundLabel(draft.background))
        // This button only switches between add and replace wording; it does not show which
        // background is selected.
        binding.btnCustomBackground.text = getString(if (draft.customBackgroundUri.isNullOrBlank()) R.string.appearance_add_background else R.string.appearance_replace_background)
        binding.btnBackgroundDim.text = valueLabel(getString(R.string.appearance_background_dim), "${draft.backgroundDimPercent}%")
        binding.btnPanelOpacity.text = valueLabel(getString(R.string.appearance_panel_opacity), "${draft.panelOpacityPercent}%")
        binding.btnTextScale.text = valueLabel(getString(R.string.appearance_text_scale), "${draft.textScalePercent}%")
        binding.btnMenuText.text = valueLabel(getString(R.string.appearance_menu_text), "${draft.menuTextSp}sp")
        binding.btnComponentScale.text = valueLabel(getString(R.string.appearance_component_scale), "${draft.componentScalePercent}%")
        // The logo row shows only whether a custom logo is set, not which file.
        binding.btnLogo.text = valueLabel(getString(R.string.appearance_logo), getString(if (draft.customLogoUri.isNullOrBlank()) R.string.appearance_delta_logo else R.string.appearance_custom_logo))
        binding.btnLogoScale.text = valueLabel(getString(R.string.appearance_logo_scale), "${draft.logoScalePercent}%")
        binding.btnTvLayout.text = valueLabel(getString(R.string.appearance_tv_layout), tvDisplayStyleLabel(draft.tvDisplayStyle))
        binding.btnTvColumns.text = valueLabel(getString(R.string.appearance_tv_columns), "${draft.tvListWidthDp} × ${draft.tvDetailWidthDp}dp")
        binding.btnTvCategoryWidth.text = valueLabel(getString(R.string.appearance_tv_category_width), "${draft.tvCategoryWidthDp}dp")
        binding.btnTvCategorySize.text = valueLabel(getString(R.string.appearance_tv_category_size), "${draft.tvCategoryTextSp}sp × ${draft.tvCategoryRowHeightDp}dp")
        binding.btnTvChannelSize.text = valueLabel(getString(R.string.appearance_tv_channel_size), "${draft.tvChannelTextSp}sp × ${draft.tvChannelRowHeightDp}dp")
        binding.btnTvEpgWidth.text = valueLabel(getString(R.string.appearance_tv_epg_width), "${draft.tvEpgWidthPercent}%")
        binding.btnVodColumns.text = valueLabel(getString(R.string.appearance_vod_columns), "${draft.vodCategoryWidthDp} × ${draft.vodListWidthDp} × ${draft.vodDetailWidthDp}dp")
        binding.btnVodListSize.text = valueLabel(getString(R.string.appearance_vod_list_size), "${draft.vodListTextSp}sp × ${draft.vodListRowHeightDp}dp")
        binding.btnMoviesLayout.text = valueLabel(getString(R.string.appearance_movies_layout), catalogStyleLabel(draft.moviesDisplayStyle))
        binding.btnMoviesCardSize.text = valueLabel(getString(R.string.appearance_movies_card_size), "${draft.moviesCardWidthDp} × ${draft.moviesCardHeightDp}dp")
        binding.btnSeriesLayout.text = valueLabel(getString(R.string.appearance_series_layout), catalogStyleLabel(draft.seriesDisplayStyle))
        binding.btnSeriesCardSize.text = valueLabel(getString(R.string.appearance_series_card_size), "${draft.seriesCardWidthDp} × ${draft.seriesCardHeightDp}dp")
        binding.btnCorners.text = valueLabel(getString(R.string.appearance_corners), cornerLabel(draft.corners))
        binding.btnFocus.text = valueLabel(getString(R.string.appearance_focus), focusIntensityLabel(draft.focus))
        binding.cbShowTopBar.isChecked = draft.showTopBar
        binding.cbShowMenuIcons.isChecked = draft.showMenuIcons
        binding.cbAnimations.isChecked = draft.animations
        // INVISIBLE keeps the delete button's space, so the button row does not shift when
        // switching between built-in and custom drafts.
        binding.btnDelete.visibility = if (draft.builtIn) View.INVISIBLE else View.VISIBLE
        // While delete is hidden, navigation is redirected: down from Save as goes to Reset, and
        // right from Reset stays on Reset.
        binding.btnSaveAs.nextFocusDownId = if (draft.builtIn) R.id.btnReset else R.id.btnDelete
        binding.btnReset.nextFocusRightId = if (draft.builtIn) R.id.btnReset else R.id.btnDelete
        // The summary is one formatted line from appearance_preview_summary_extended plus fixed
        // English prefixes for the TV, movies and series styles.
        binding.tvPreviewDetails.text = buildString {
            append(getString(R.string.appearance_preview_summary_extended, menuLayoutLabel(draft.menuLayout), menuPositionLabel(draft.menuPosition), backgroundLabel(draft.background), draft.textScalePercent, draft.menuTextSp))
            append("\nTV: ")
            append(tvDisplayStyleLabel(draft.tvDisplayStyle))
            append("\nMovies: ")
            append(catalogStyleLabel(draft.moviesDisplayStyle))
            append("  •  Series: ")
            append(catalogStyleLabel(draft.seriesDisplayStyle))
        }
        // The preview menu is rebuilt last, still under the rendering flag.
        renderPreviewMenu()
        rendering = false
    }

    private fun renderPreviewMenu() {
        // Four sample labels. The second, the TV entry, is drawn as the active item in every
        // layout.
        val labels = listOf(
            getString(R.string.nav_info),
            getString(R.string.nav_tv),
            getString(R.string.nav_movies),
            getString(R.string.nav_series)
        )
        // Old items are removed first because this runs on every render.
        binding.previewMenu.removeAllViews()
        when (draft.menuLayout) {
            HomeMenuLayout.HORIZONTAL -> {
                binding.previewMenu.orientation = LinearLayout.HORIZONTAL
                labels.forEachIndexed { index, label ->
                    binding.previewMenu.addView(previewItem(label, index == 1), weightedParams(horizontal = true))
                }
            }

            HomeMenuLayout.CATALOG -> {
                binding.previewMenu.orientation = LinearLayout.VERTICAL
                // chunked(2) turns the four labels into two rows of two. Each row is a horizontal
                // LinearLayout 68 dp tall, holding items of 62 dp plus the density delta.
                labels.chunked(2).forEachIndexed { rowIndex, row ->
                    val rowLayout = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                    row.forEachIndexed { columnIndex, label ->
                        rowLayout.addView(
                            previewItem(label, rowIndex == 0 && columnIndex == 1),
                            weightedParams(horizontal = true, height = 62)
                        )
                    }
                    binding.previewMenu.addView(rowLayout, LinearLayout.LayoutParams(-1, dp(68)))
                }
            }

            // VERTICAL and LIST share one preview: full-width items stacked top to bottom.
            HomeMenuLayout.VERTICAL, HomeMenuLayout.LIST -> {
                binding.previewMenu.orientation = LinearLayout.VERTICAL
                labels.forEachIndexed { index, label ->
                    binding.previewMenu.addView(previewItem(label, index == 1), weightedParams(horizontal = false))
                }
            }
        }
    }

    private fun previewItem(label: String, active: Boolean): TextView =
        TextView(this).apply {
            // A diamond glyph prefixes each label when showMenuIcons is on.
            text = if (draft.showMenuIcons) "◆  $label" else label
            gravity = android.view.Gravity.CENTER
            setTextColor(AppearanceRuntime.focusColors(draft).core)
            // Preview text is scaled down from the real menu size and clamped: 16 sp gives 10.88
            // and rises to 12, 24 gives 16.32, and 28 gives 19.04 and drops to 19.
            textSize = (draft.menuTextSp * 0.68f).coerceIn(12f, 19f)
            setPadding(dp(8), 0, dp(8), 0)
            // Each item gets its own background drawable from menuItemBackground; isSelected marks
            // the active one.
            background = AppearanceRuntime.menuItemBackground(this@AppearanceStudioActivity, draft)
            isSelected = active
        }

    private fun weightedParams(horizontal: Boolean, height: Int = 52): LinearLayout.LayoutParams {
        // Density shifts every preview item's height: COMPACT removes 6 dp and SPACIOUS adds 7 dp,
        // so a default 52 dp item becomes 46 or 59 dp.
        val densityDelta = when (draft.menuDensity) {
            MenuDensity.COMPACT -> -6
            MenuDensity.COMFORTABLE -> 0
            MenuDensity.SPACIOUS -> 7
        }
        return if (horizontal) {
            // Width 0 with weight 1 splits the row equally among its items; the end and bottom
            // margins space them apart.
            LinearLayout.LayoutParams(0, dp(height + densityDelta), 1f).apply {
                marginEnd = dp(6)
                bottomMargin = dp(6)
            }
        } else {
            // -1 is MATCH_PARENT, so stacked items span the panel width.
            LinearLayout.LayoutParams(-1, dp(height + densityDelta)).apply {
                bottomMargin = dp(7)
            }
        }
    }

    private fun showChoice(title: String, labels: List<String>, selected: Int, onSelected: (Int) -> Unit) {
        // Clamps the preselected row into range: -1 from a failed indexOf becomes 0, and an empty
        // list also yields 0.
        val safeSelected = selected.coerceIn(0, (labels.size - 1).coerceAtLeast(0))
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), safeSelected) { _, index ->
                onSelected(index)
                // Picking a row applies it and closes the dialog at once. There is no OK button,
                // only Cancel, which changes nothing.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // On show, the list scrolls to the checked row and takes focus, so the D-pad starts on the
        // current value rather than on the buttons.
        dialog.setOnShowListener {
            dialog.listView?.apply {
                setSelection(safeSelected)
                requestFocus()
            }
        }
        dialog.show()
        AppearanceRuntime.styleDialog(dialog)
    }

    /**
     * Turns integer steps into labels with a suffix, e.g. 320dp or 75%, and passes back the chosen
     * value rather than its index.
     */
    private fun chooseInt(
        titleRes: Int,
        values: List<Int>,
        current: Int,
        suffix: String,
        onSelected: (Int) -> Unit
    ) = showChoice(getString(titleRes), values.map { "$it$suffix" }, closestIndex(values, current)) { index ->
        onSelected(values[index])
    }

    private fun choosePair(
        titleRes: Int,
        values: List<Pair<Int, Int>>,
        current: Pair<Int, Int>,
        firstSuffix: String = "",
        secondSuffix: String = "dp",
        onSelected: (Int, Int) -> Unit
    ) {
        // Preselects the preset with the smallest summed absolute difference. A stored 200 × 80
        // scores 30 against 178 × 72 and 26 against 220 × 86, so 220 × 86 is checked. Ties keep
        // the earlier preset, and ?: 0 applies only to an empty list.
        val selected = values.indices.minByOrNull { index ->
            abs(values[index].first - current.first) + abs(values[index].second - current.second)
        } ?: 0
        showChoice(
            getString(titleRes),
            values.map { "${it.first}$firstSuffix × ${it.second}$secondSuffix" },
            selected
        ) { index ->
            val value = values[index]
            onSelected(value.first, value.second)
        }
    }

    private fun chooseTriple(
        titleRes: Int,
        values: List<Triple<Int, Int, Int>>,
        current: Triple<Int, Int, Int>,
        onSelected: (Int, Int, Int) -> Unit
    ) {
        // Same nearest-preset rule as choosePair, summed over all three widths; dp is appended
        // only after the third number.
        val selected = values.indices.minByOrNull { index ->
            abs(values[index].first - current.first) +
                abs(values[index].second - current.second) +
                abs(values[index].third - current.third)
        } ?: 0
        showChoice(
            getString(titleRes),
            values.map { "${it.first} × ${it.second} × ${it.third}dp" },
            selected
        ) { index ->
            val value = values[index]
            onSelected(value.first, value.second, value.third)
        }
    }

    private fun valueLabel(name: String, value: String): String =
        getString(R.string.appearance_button_value, name, value)

    /**
     * Each label function is an exhaustive when over its enum, so adding an entry without a label
     * fails to compile.
     */
    private fun paletteLabel(value: AppearancePalette): String = getString(
        when (value) {
            AppearancePalette.RETRO -> R.string.appearance_retro
            AppearancePalette.CYAN -> R.string.appearance_cyan
            AppearancePalette.OCEAN -> R.string.appearance_ocean
            AppearancePalette.BLUE -> R.string.appearance_blue
            AppearancePalette.PURPLE -> R.string.appearance_purple
            AppearancePalette.MAGENTA -> R.string.appearance_magenta
            AppearancePalette.EMERALD -> R.string.appearance_emerald
            AppearancePalette.FOREST -> R.string.appearance_forest
            AppearancePalette.LIME -> R.string.appearance_lime
            AppearancePalette.AMBER -> R.string.appearance_amber
            AppearancePalette.ORANGE -> R.string.appearance_orange
            AppearancePalette.RUBY -> R.string.appearance_ruby
            AppearancePalette.ROSE -> R.string.appearance_rose
            AppearancePalette.STEEL -> R.string.appearance_steel
            AppearancePalette.MONOCHROME -> R.string.appearance_monochrome
        }
    )

    /**
     * AUTO is labeled as auto contrast; several color names share strings with the palette labels.
     */
    private fun focusColorLabel(value: AppearanceFocusColor): String = getString(
        when (value) {
            AppearanceFocusColor.AUTO -> R.string.appearance_auto_contrast
            AppearanceFocusColor.ICE -> R.string.appearance_ice
            AppearanceFocusColor.CYAN -> R.string.appearance_cyan
            AppearanceFocusColor.ELECTRIC_BLUE -> R.string.appearance_electric_blue
            AppearanceFocusColor.VIOLET -> R.string.appearance_violet
            AppearanceFocusColor.MAGENTA -> R.string.appearance_magenta
            AppearanceFocusColor.RUBY -> R.string.appearance_ruby
            AppearanceFocusColor.ORANGE -> R.string.appearance_orange
            AppearanceFocusColor.GOLD -> R.string.appearance_gold
            AppearanceFocusColor.LIME -> R.string.appearance_lime
            AppearanceFocusColor.EMERALD -> R.string.appearance_emerald
            AppearanceFocusColor.WHITE -> R.string.appearance_white
        }
    )

    private fun menuLayoutLabel(layout: HomeMenuLayout): String = getString(
        when (layout) {
            HomeMenuLayout.HORIZONTAL -> R.string.appearance_horizontal
            HomeMenuLayout.CATALOG -> R.string.appearance_catalog
            HomeMenuLayout.VERTICAL -> R.string.appearance_vertical
            HomeMenuLayout.LIST -> R.string.appearance_list
        }
    )

    private fun menuPositionLabel(position: MenuPosition): String = getString(
        when (position) {
            MenuPosition.LEFT -> R.string.appearance_left
            MenuPosition.RIGHT -> R.string.appearance_right
            MenuPosition.TOP -> R.string.appearance_top
            MenuPosition.BOTTOM -> R.string.appearance_bottom
        }
    )

    private fun menuDensityLabel(density: MenuDensity): String = getString(
        when (density) {
            MenuDensity.COMPACT -> R.string.appearance_compact
            MenuDensity.COMFORTABLE -> R.string.appearance_comfortable
            MenuDensity.SPACIOUS -> R.string.appearance_spacious
        }
    )

    private fun catalogStyleLabel(style: CatalogDisplayStyle): String = getString(
        when (style) {
            CatalogDisplayStyle.POSTER_CATALOG -> R.string.appearance_poster_catalog
            CatalogDisplayStyle.WIDE_LIST -> R.string.appearance_wide_list
            CatalogDisplayStyle.COMPACT_LIST -> R.string.appearance_compact_list
            CatalogDisplayStyle.VERTICAL_LIST -> R.string.appearance_vertical_content_list
        }
    )

    private fun tvDisplayStyleLabel(style: TvDisplayStyle): String = getString(
        when (style) {
            TvDisplayStyle.ORIGINAL -> R.string.appearance_original_layout
            TvDisplayStyle.VERTICAL_LIST -> R.string.appearance_vertical_list_details
        }
    )

    /**
     * RETRO_CRT reuses the palette's retro label.
     */
    private fun backgroundLabel(background: AppearanceBackground): String = getString(
        when (background) {
            AppearanceBackground.RETRO_CRT -> R.string.appearance_retro
            AppearanceBackground.CINEMATIC -> R.string.appearance_cinematic
            AppearanceBackground.MIDNIGHT -> R.string.appearance_midnight
            AppearanceBackground.MINIMAL -> R.string.appearance_minimal
            AppearanceBackground.AURORA -> R.string.appearance_aurora
            AppearanceBackground.NEBULA -> R.string.appearance_nebula
            AppearanceBackground.CARBON -> R.string.appearance_carbon
            AppearanceBackground.CUSTOM_IMAGE -> R.string.appearance_custom_background
        }
    )

    private fun cornerLabel(corners: AppearanceCorners): String = getString(
        when (corners) {
            AppearanceCorners.SHARP -> R.string.appearance_sharp
            AppearanceCorners.SOFT -> R.string.appearance_soft
            AppearanceCorners.ROUND -> R.string.appearance_round
        }
    )

    private fun focusIntensityLabel(focus: AppearanceFocus): String = getString(
        when (focus) {
            AppearanceFocus.SUBTLE -> R.string.appearance_subtle
            AppearanceFocus.BALANCED -> R.string.appearance_balanced
            AppearanceFocus.NEON -> R.string.appearance_neon
        }
    )

    private fun focusStyleLabel(style: AppearanceFocusStyle): String = getString(
        when (style) {
            AppearanceFocusStyle.NEON -> R.string.appearance_focus_neon
            AppearanceFocusStyle.OUTLINE -> R.string.appearance_focus_outline
            AppearanceFocusStyle.GLASS -> R.string.appearance_focus_glass
            AppearanceFocusStyle.SOLID -> R.string.appearance_focus_solid
        }
    )

    // Index of the first value nearest to current, or 0 for an empty list.
    private fun closestIndex(values: List<Int>, current: Int): Int =
        values.indices.minByOrNull { index -> abs(values[index] - current) } ?: 0

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(10) is 15 and dp(7) is 10, since
     * 10.5 rounds down.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
