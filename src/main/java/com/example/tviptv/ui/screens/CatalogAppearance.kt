/*
 * Resizes and rearranges a poster item view to match the current appearance profile, unless the
 * profile keeps the XML design as inflated. Series and episodes take the series style and size,
 * and other content types take the movie ones. The poster frame and the text views first get the
 * card's pixel size. The display style then stacks the item vertically, with the title hidden
 * inside rails, or lays it out horizontally with a fixed-width title beside the poster.
 */
package com.example.tviptv.ui.screens

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.example.tviptv.databinding.ItemPosterBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.CatalogDisplayStyle

internal object CatalogAppearance {
    fun apply(binding: ItemPosterBinding, type: ContentType, inRail: Boolean) {
        val context = binding.root.context
        val profile = AppearanceStore.currentNow(context)
        // Returning here leaves every size, orientation and title setting from the layout
        // untouched.
        if (profile.usesExactXmlDesign()) return
        val isSeries = (type == ContentType.SERIES || type == ContentType.SERIES_EPISODE)
        val style = when {
            isSeries -> profile.seriesDisplayStyle
            else -> profile.moviesDisplayStyle
        }
        // Profile sizes are in dp. For example, 120 dp on a 2.0-density screen becomes 240 px.
        val width = dp(binding.root, if (isSeries) profile.seriesCardWidthDp else profile.moviesCardWidthDp)
        val height = dp(binding.root, if (isSeries) profile.seriesCardHeightDp else profile.moviesCardHeightDp)
        (binding.ivPoster.parent as FrameLayout).layoutParams = (binding.ivPoster.parent as FrameLayout).layoutParams.apply {
            this.width = width
            this.height = height
        }
        // Text views share the card width. The list styles below replace the title's params again.
        listOf(binding.tvTitle, binding.tvMeta, binding.tvOverview).forEach { view ->
            view.layoutParams = view.layoutParams.apply { this.width = width }
        }

        when (style) {
            CatalogDisplayStyle.POSTER_CATALOG,
            CatalogDisplayStyle.VERTICAL_LIST -> {
                binding.root.orientation = LinearLayout.VERTICAL
                // Outside rails the height is reset to WRAP_CONTENT, which overrides any earlier
                // zero height.
                binding.tvTitle.layoutParams = binding.tvTitle.layoutParams.apply {
                    this.width = width
                    // Titles take no space inside rails
                    this.height = if (inRail) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
                }
                binding.tvTitle.isVisible = !inRail
                binding.tvTitle.maxLines = 3
            }
            CatalogDisplayStyle.WIDE_LIST,
            CatalogDisplayStyle.COMPACT_LIST -> {
                binding.root.orientation = LinearLayout.HORIZONTAL
                binding.tvTitle.isVisible = true
                // The fresh params use the card height, so CENTER_VERTICAL centres the title
                // against the poster.
                binding.tvTitle.layoutParams = LinearLayout.LayoutParams(
                    dp(binding.root, if (style == CatalogDisplayStyle.WIDE_LIST) 230 else 170),
                    height,
                ).apply {
                    marginStart = dp(binding.root, 13)
                    marginEnd = dp(binding.root, 10)
                }
                binding.tvTitle.gravity = Gravity.CENTER_VERTICAL
                binding.tvTitle.maxLines = if (style == CatalogDisplayStyle.WIDE_LIST) 4 else 2
                binding.tvTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    if (style == CatalogDisplayStyle.WIDE_LIST) 18f else 15f,
                )
            }
        }
    }

    /**
     * The conversion truncates rather than rounds: 13 dp at density 1.5 gives 19.5, which becomes
     * 19 px.
     */
    private fun dp(view: View, value: Int): Int =
        (value * view.resources.displayMetrics.density).toInt()
}
