package com.example.tviptv.ui.appearance

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.ui.ResponsiveTvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppearanceStudioActivity : ResponsiveTvActivity() {

    /**
     * Launchers must be registered as property initializers, before the activity starts. Each
     * launcher is bound to one target, so the result is routed by which launcher fired.
     */
    private val backgroundPicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importAppearanceImage(uri, ImageTarget.BACKGROUND)
        }

    private val backgroundContentPicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) importAppearanceImage(uri, ImageTarget.BACKGROUND)
        }

    private val logoPicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importAppearanceImage(uri, ImageTarget.LOGO)
        }

    private val logoContentPicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) importAppearanceImage(uri, ImageTarget.LOGO)
        }

    private lateinit var draft: AppearanceProfile

    private enum class ImageTarget(val filePrefix: String) {
        BACKGROUND("background"),
        LOGO("logo"),
    }

    private fun chooseBackground() {
        // The custom image option is only offered once an image has been imported.
        val options = AppearanceBackground.entries.filter {
            it != AppearanceBackground.CUSTOM_IMAGE || draft.customBackgroundUri.isNullOrBlank().not()
        }
        // indexOf returns -1 when the current background is not offered, such as CUSTOM_IMAGE with
        // a blank uri. In that case the first option is highlighted.
        showChoice(
            title = getString(R.string.appearance_background),
            labels = options.map { backgroundLabel(it) },
            selected = options.indexOf(draft.background).coerceAtLeast(0),
        ) { selected ->
            mutate { it.copy(background = options[selected]) }
        }
    }

    private fun chooseBackgroundDim() {
        // A stored value need not be one of these presets; closestIndex picks which one is
        // highlighted.
        val values = listOf(0, 15, 30, 45, 60, 75, 85)
        showChoice(
            title = getString(R.string.appearance_background_dim),
            labels = values.map { "$it%" },
            selected = closestIndex(values, draft.backgroundDimPercent),
        ) { selected -> mutate { it.copy(backgroundDimPercent = values[selected]) } }
    }

    private fun choosePanelOpacity() {
        val values = listOf(55, 65, 75, 85, 92, 100)
        showChoice(
            title = getString(R.string.appearance_panel_opacity),
            labels = values.map { "$it%" },
            selected = closestIndex(values, draft.panelOpacityPercent),
        ) { selected -> mutate { it.copy(panelOpacityPercent = values[selected]) } }
    }

    private fun chooseTextScale() {
        val values = listOf(85, 100, 110, 120, 135)
        showChoice(
            title = getString(R.string.appearance_text_scale),
            labels = values.map { "$it%" },
            selected = closestIndex(values, draft.textScalePercent),
        ) { selected -> mutate { it.copy(textScalePercent = values[selected]) } }
    }

    private fun chooseMenuTextSize() {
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
        val hasLogo = draft.customLogoUri.isNullOrBlank().not()
        // Index 0 clears the custom logo, which restores the built-in one. Index 1 opens the
        // picker; cancelling it keeps any existing logo.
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
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        val canOpenDocuments = documentIntent.resolveActivity(packageManager) != null
        // Launching can still throw when nothing handles the request, so the failure is reported
        // instead of crashing.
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
        // A picker result can arrive before the draft has been set, for example after the activity
        // is recreated. Reading an unset lateinit throws, so such a result is dropped.
        if (!::draft.isInitialized) return
        lifecycleScope.launch {
            runCatching {
                // The copy runs off the main thread. Any failure in it, including an I/O error,
                // goes to showImageImportFailure and leaves the draft unchanged.
                withContext(Dispatchers.IO) {
                    storeAppearanceImage(
                        this@AppearanceStudioActivity,
                        source,
                        target.filePrefix,
                    )
                }
            }.onSuccess { stored ->
                mutate { current ->
                    when (target) {
                        // Importing a background also selects CUSTOM_IMAGE, so the new image shows
                        // at once. It also makes that option appear in chooseBackground.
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

}
