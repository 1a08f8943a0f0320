package com.example.tviptv.ui.appearance

import android.graphics.BitmapFactory
import android.net.Uri
import com.example.tviptv.R
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import java.io.File

class AppearanceStudioActivity : ResponsiveTvActivity() {
    private lateinit var draft: AppearanceProfile
    private enum class ImageTarget(val filePrefix: String) {
        BACKGROUND("background"),
        LOGO("logo")
    }

    private fun copyAppearanceImage(source: Uri, target: ImageTarget): String {
        val folder = File(filesDir, "appearance_images").apply {
            // The exists() check comes first because mkdirs() returns false for a folder that
            // already exists.
            if (!exists() && !mkdirs()) {
                throw IllegalStateException("Unable to create image directory")
            }
        }
        // The millisecond timestamp gives each import its own file name, so an earlier image is
        // not overwritten unless two imports land in the same millisecond.
        val destination = File(folder, "${target.filePrefix}_${System.currentTimeMillis()}.img")
        try {
            contentResolver.openInputStream(source).use { input ->
                if (input == null) throw IllegalStateException("Unable to open selected image")
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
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
            // inJustDecodeBounds reads only the header without allocating pixels; outWidth and
            // outHeight stay non-positive when the data cannot be decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(destination.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalStateException("Selected file is not an image")
            }
            return Uri.fromFile(destination).toString()
        } catch (error: Throwable) {
            destination.delete()
            throw error
        }
    }

    private fun showImageImportFailure(error: Throwable?) {
        // A null error or one without a message falls back to the generic text.
        val detail = error?.message ?: getString(R.string.runtime_unknown_50d8b4a9)
        DeltaToast.show(
            this,
            getString(R.string.runtime_import_failed_value_e32168fa, detail),
            true
        )
    }

    private fun chooseLogoScale() = chooseInt(
        R.string.appearance_logo_scale,
        listOf(60, 75, 90, 100, 115, 135, 160, 180),
        draft.logoScalePercent,
        "%"
    ) { value -> mutate { it.copy(logoScalePercent = value) } }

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
     * Each option sets the list and detail widths together, so a wider list comes with a narrower
     * detail pane, e.g. 340/560 up to 620/320.
     */
    private fun chooseTvColumns() = choosePair(
        R.string.appearance_tv_columns,
        listOf(340 to 560, 400 to 500, 470 to 430, 540 to 370, 620 to 320),
        draft.tvListWidthDp to draft.tvDetailWidthDp
    ) { list, detail ->
        mutate { it.copy(tvListWidthDp = list, tvDetailWidthDp = detail) }
    }

    private fun chooseTvCategorySize() = choosePair(
        R.string.appearance_tv_category_size,
        listOf(18 to 50, 20 to 54, 22 to 58, 24 to 66, 27 to 76, 30 to 88),
        draft.tvCategoryTextSp to draft.tvCategoryRowHeightDp,
        "sp",
        "dp"
    ) { text, row -> mutate { it.copy(tvCategoryTextSp = text, tvCategoryRowHeightDp = row) } }

    private fun chooseTvChannelSize() = choosePair(
        R.string.appearance_tv_channel_size,
        listOf(14 to 56, 16 to 64, 17 to 72, 20 to 82, 23 to 94, 26 to 108),
        draft.tvChannelTextSp to draft.tvChannelRowHeightDp,
        "sp",
        "dp"
    ) { text, row -> mutate { it.copy(tvChannelTextSp = text, tvChannelRowHeightDp = row) } }

    private fun chooseTvEpgWidth() = chooseInt(
        R.string.appearance_tv_epg_width,
        listOf(30, 38, 46, 54, 62, 68, 72),
        draft.tvEpgWidthPercent,
        "%"
    ) { value -> mutate { it.copy(tvEpgWidthPercent = value) } }

    /**
     * The three VOD widths are chosen as one option, e.g. 240/360/560, so they change together.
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

}
