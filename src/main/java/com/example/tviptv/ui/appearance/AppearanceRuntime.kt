/*
 * Turns a stored AppearanceProfile into concrete colors, theme resource ids, drawables and
 * in-place changes to a live view tree. colors() and focusColors() derive every color, and the
 * drawable builders below all start from those two results. applyToActivity, applyToView and
 * styleDialog walk views recursively and replace backgrounds, tints, text colors and sizes.
 * RecyclerViews get a child-attach listener so rows bound later are styled too. Custom background
 * and logo images are decoded from content URIs with downsampling. Most entry points return early
 * for a factory-default profile, leaving the XML styling untouched.
 */
package com.example.tviptv.ui.appearance

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R

/**
 * Holds no fields; the per-view state it needs (profile signature, attach listener, original
 * sizes) lives in view tags under the R.id.appearanceRuntime* keys.
 */
object AppearanceRuntime {

    /**
     * Maps each palette to fixed colors through palette(), whose twelve arguments are the accent,
     * background, surface and surfaceAlt colors as red, green, blue triples in that order.
     */
    fun colors(profile: AppearanceProfile): AppearancePaletteColors =
        when (profile.palette) {
            AppearancePalette.RETRO -> palette(255, 176, 0, 5, 7, 6, 23, 20, 12, 43, 31, 12)
            AppearancePalette.CYAN -> palette(92, 231, 255, 2, 7, 17, 7, 19, 33, 13, 41, 65)
            AppearancePalette.OCEAN -> palette(48, 198, 255, 2, 10, 20, 5, 28, 46, 8, 57, 83)
            AppearancePalette.BLUE -> palette(73, 137, 255, 3, 7, 20, 8, 18, 42, 17, 39, 82)
            AppearancePalette.PURPLE -> palette(184, 140, 255, 8, 4, 18, 23, 13, 43, 53, 27, 86)
            AppearancePalette.MAGENTA -> palette(255, 92, 218, 16, 3, 18, 40, 8, 39, 78, 18, 70)
            AppearancePalette.EMERALD -> palette(76, 245, 179, 1, 13, 13, 5, 32, 29, 9, 58, 48)
            AppearancePalette.FOREST -> palette(55, 222, 135, 2, 12, 8, 7, 30, 19, 13, 56, 34)
            AppearancePalette.LIME -> palette(183, 255, 79, 8, 13, 2, 21, 33, 6, 42, 62, 10)
            AppearancePalette.AMBER -> palette(255, 200, 87, 16, 10, 2, 38, 25, 8, 66, 44, 12)
            AppearancePalette.ORANGE -> palette(255, 139, 65, 18, 7, 2, 42, 18, 7, 78, 34, 12)
            AppearancePalette.RUBY -> palette(255, 95, 125, 17, 3, 9, 43, 9, 20, 73, 17, 34)
            AppearancePalette.ROSE -> palette(255, 132, 183, 17, 4, 12, 42, 12, 28, 75, 25, 48)
            AppearancePalette.STEEL -> palette(136, 205, 235, 4, 9, 15, 15, 27, 37, 29, 50, 64)
            AppearancePalette.MONOCHROME -> palette(235, 241, 247, 5, 7, 10, 20, 24, 29, 39, 45, 52)
        }

    /**
     * Derives the focus colors from the palette colors and one accent: RETRO with AUTO uses the
     * palette's own accent, and every other case uses the color resolved by resolveFocusColor.
     * glow, pressed and surface blend palette tones toward that accent by 18%, 43% and 12%.
     */
    fun focusColors(profile: AppearanceProfile): AppearanceFocusColors {
        val explicit = resolveFocusColor(profile)
        // The retro palette keeps its own accent unless a focus color was chosen
        val accent = if (profile.palette == AppearancePalette.RETRO && profile.focusColor == AppearanceFocusColor.AUTO) {
            colors(profile).accent
        } else {
            when (explicit) {
                AppearanceFocusColor.AUTO -> Color.WHITE
                AppearanceFocusColor.ICE -> Color.rgb(203, 244, 255)
                AppearanceFocusColor.CYAN -> Color.rgb(92, 231, 255)
                AppearanceFocusColor.ELECTRIC_BLUE -> Color.rgb(84, 137, 255)
                AppearanceFocusColor.VIOLET -> Color.rgb(183, 126, 255)
                AppearanceFocusColor.MAGENTA -> Color.rgb(255, 78, 218)
                AppearanceFocusColor.RUBY -> Color.rgb(255, 72, 105)
                AppearanceFocusColor.ORANGE -> Color.rgb(255, 132, 52)
                AppearanceFocusColor.GOLD -> Color.rgb(255, 207, 82)
                AppearanceFocusColor.LIME -> Color.rgb(182, 255, 72)
                AppearanceFocusColor.EMERALD -> Color.rgb(67, 245, 166)
                AppearanceFocusColor.WHITE -> Color.rgb(245, 248, 252)
            }
        }
        val base = colors(profile)
        return AppearanceFocusColors(
            accent = accent,
            core = if (accent.luminance() < 0.52f) Color.WHITE else Color.rgb(255, 255, 255),
            glow = base.surface.mix(accent, 0.18f),
            pressed = base.surfaceAlt.mix(accent, 0.43f),
            surface = base.background.mix(accent, 0.12f),
        )
    }

    /**
     * Chooses the activity theme in order: factory default, then RETRO with AUTO focus, then the
     * resolved focus color. For example, PURPLE with AUTO resolves to CYAN and so gets
     * Theme_TvIptvPlayer_Appearance_Cyan.
     */
    fun themeResource(profile: AppearanceProfile): Int {
        if (profile.isFactoryDefault()) return R.style.Theme_TvIptvPlayer
        if (profile.palette == AppearancePalette.RETRO && profile.focusColor == AppearanceFocusColor.AUTO) {
            return R.style.Theme_TvIptvPlayer_Appearance_RetroCrt
        }
        return when (resolveFocusColor(profile)) {
            AppearanceFocusColor.ICE -> R.style.Theme_TvIptvPlayer_Appearance_Ice
            AppearanceFocusColor.CYAN -> R.style.Theme_TvIptvPlayer_Appearance_Cyan
            AppearanceFocusColor.ELECTRIC_BLUE -> R.style.Theme_TvIptvPlayer_Appearance_Blue
            AppearanceFocusColor.VIOLET -> R.style.Theme_TvIptvPlayer_Appearance_Purple
            AppearanceFocusColor.MAGENTA -> R.style.Theme_TvIptvPlayer_Appearance_Magenta
            AppearanceFocusColor.RUBY -> R.style.Theme_TvIptvPlayer_Appearance_Ruby
            AppearanceFocusColor.ORANGE -> R.style.Theme_TvIptvPlayer_Appearance_Orange
            AppearanceFocusColor.GOLD -> R.style.Theme_TvIptvPlayer_Appearance_Amber
            AppearanceFocusColor.LIME -> R.style.Theme_TvIptvPlayer_Appearance_Lime
            AppearanceFocusColor.EMERALD -> R.style.Theme_TvIptvPlayer_Appearance_Emerald
            AppearanceFocusColor.WHITE, AppearanceFocusColor.AUTO -> R.style.Theme_TvIptvPlayer_Appearance_White
        }
    }

    /**
     * Returns without changes for a factory-default profile; otherwise it colors the system bars
     * and then styles the layout root, which is the first child of the content frame.
     */
    fun applyToActivity(activity: Activity, profile: AppearanceProfile) {
        if (profile.isFactoryDefault()) return
        val palette = colors(profile)
        activity.window.navigationBarColor = palette.background
        activity.window.statusBarColor = Color.TRANSPARENT
        // If the content frame has no child yet (for example, before setContentView), nothing is
        // styled.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        // The root gets the full app background here; in applyRecursively it is flagged isRoot, so
        // the generic panel rule does not replace this background.
        root.background = appBackground(activity, profile)
        applyToView(root, profile)
    }

    fun applyToView(root: View, profile: AppearanceProfile) {
        if (profile.isFactoryDefault()) return
        // Computes the focus colors once and passes them down, so the recursive walk does not
        // recompute them for every view.
        applyRecursively(view = root, profile = profile, focus = focusColors(profile), isRoot = true)
    }

    /**
     * Reads the current profile for the dialog's own context instead of taking one as a parameter.
     * It uses null-safe calls on the window, list view and buttons, so any of them that is absent
     * is skipped.
     */
    fun styleDialog(dialog: AlertDialog) {
        val profile = AppearanceStore.currentNow(dialog.context)
        if (profile.isFactoryDefault()) return
        val focus = focusColors(profile)

        val window = dialog.window ?: return
        applyToView(window.decorView, profile)
        // Set after applyToView so the rounded dialog shape is the final window background.
        window.setBackgroundDrawable(dialogBackground(dialog.context, profile))

        dialog.listView?.apply {
            selector = menuItemBackground(context, profile)
            divider = ColorDrawable(focus.accent.withAlpha(70))
            dividerHeight = dp(context, 1)
            setBackgroundColor(Color.TRANSPARENT)
        }

        // getButton returns null for a button the dialog does not have, and that button is
        // skipped.
        intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .forEach { which ->
                dialog.getButton(which)?.apply {
                    background = menuItemBackground(context, profile)
                    setTextColor(focus.core)
                }
            }
    }

    /**
     * The scale is applied even when no custom logo is set. A missing or undecodable custom logo
     * returns early and keeps the current image. For example, a logoScalePercent of 250 is clamped
     * to 180, which gives 1.8.
     */
    fun applyBrandLogo(imageView: ImageView, profile: AppearanceProfile) {
        if (profile.usesExactXmlDesign()) return
        val scale = profile.logoScalePercent.coerceIn(60, 180) / 100f
        imageView.scaleX = scale
        imageView.scaleY = scale
        val customLogo = profile.customLogoUri?.takeIf { it.isNotBlank() }
            ?.let { customLogoDrawable(imageView.context, it) }
            ?: return
        imageView.setImageDrawable(customLogo)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Picks the base drawable from profile.background and then layers an optional black dim over
     * it. A factory-default profile gets the bundled window drawable, or a plain background color
     * if that resource cannot be loaded.
     */
    fun appBackground(context: Context, profile: AppearanceProfile): Drawable {
        if (profile.isFactoryDefault()) {
            return AppCompatResources.getDrawable(context, R.drawable.delta_current_bg_app_window)
                ?: ColorDrawable(colors(profile).background)
        }
        val colors = colors(profile)
        val focus = focusColors(profile)
        val base: Drawable = when (profile.background) {
            AppearanceBackground.MIDNIGHT -> linearGradient(
                intArrayOf(colors.background, colors.background.mix(colors.surfaceAlt, 0.68f), colors.surface),
            )

            AppearanceBackground.CARBON -> linearGradient(
                intArrayOf(
                    Color.rgb(5, 7, 9),
                    Color.rgb(10, 13, 17).mix(colors.surfaceAlt, 0.22f),
                    Color.rgb(3, 5, 7),
                ),
            )

            AppearanceBackground.AURORA -> linearGradient(
                intArrayOf(
                    colors.background,
                    colors.surfaceAlt.mix(focus.accent, 0.42f),
                    colors.surface.mix(focus.accent, 0.18f),
                    colors.background,
                ),
                orientation = GradientDrawable.Orientation.BL_TR,
            )

            // A radial gradient 820dp wide in pixels, centered right of middle and slightly above
            // it (68% across, 42% down), fading from an accent-tinted surfaceAlt to the
            // background.
            AppearanceBackground.NEBULA -> GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = dp(context, 820).toFloat()
                setColors(
                    intArrayOf(
                        colors.surfaceAlt.mix(focus.accent, 0.48f),
                        colors.surface,
                        colors.background,
                    ),
                )
                setGradientCenter(0.68f, 0.42f)
            }

            AppearanceBackground.CINEMATIC -> linearGradient(
                intArrayOf(
                    colors.background,
                    colors.surface.mix(focus.accent, 0.14f),
                    colors.surfaceAlt.mix(focus.accent, 0.28f),
                    colors.background,
                ),
                orientation = GradientDrawable.Orientation.TL_BR,
            )

            AppearanceBackground.MINIMAL -> linearGradient(
                intArrayOf(colors.background, colors.background.mix(colors.surface, 0.26f)),
            )

            AppearanceBackground.RETRO_CRT -> AppCompatResources
                .getDrawable(context, R.drawable.retro_crt_window)
                ?: ColorDrawable(colors.background)

            // If the image cannot be decoded for any reason, this falls back to a three-stop
            // gradient, so the screen never ends up blank.
            AppearanceBackground.CUSTOM_IMAGE ->
                customImageDrawable(context, profile.customBackgroundUri)
                    ?: linearGradient(
                        intArrayOf(colors.background, colors.surfaceAlt.mix(focus.accent, 0.24f), colors.background),
                    )
        }

        // The dim percent is capped at 85 and converted to an alpha value: 40% gives 40*255/100 =
        // 102, and 85% or more gives 216.
        val dimAlpha = profile.backgroundDimPercent.coerceIn(0, 85) * 255 / 100
        return if (dimAlpha == 0) {
            base
        } else {
            // The black layer is drawn over the base because later LayerDrawable layers sit on
            // top.
            LayerDrawable(arrayOf(base, ColorDrawable(Color.BLACK.withAlpha(dimAlpha))))
        }
    }

    /**
     * Builds a translucent rounded panel. Opacity is clamped to 55..100% and converted to an alpha
     * value; for example, 80% gives 204, or 216 when strong. The middle gradient stop is 8 alpha
     * lower, so the center looks slightly more see-through.
     */
    fun panelBackground(context: Context, profile: AppearanceProfile, strong: Boolean = false): Drawable {
        val colors = colors(profile)
        val focus = focusColors(profile)
        val opacity = profile.panelOpacityPercent.coerceIn(55, 100) * 255 / 100
        val alpha = (opacity + if (strong) 12 else 0).coerceAtMost(255)
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                colors.surface.withAlpha(alpha),
                colors.surfaceAlt.withAlpha((alpha - 8).coerceAtLeast(0)),
                colors.surface.withAlpha(alpha),
            ),
        ).apply {
            cornerRadius = dp(context, profile.corners.radiusDp).toFloat()
            // NEON focus intensity thickens the border to 2dp. Strong panels get a more opaque
            // accent border (150 alpha instead of 100).
            setStroke(
                dp(context, if (profile.focus == AppearanceFocus.NEON) 2 else 1),
                focus.accent.withAlpha(if (strong) 150 else 100),
            )
        }
    }

    /**
     * Unlike panels, notifications ignore panel opacity and use fully opaque surface colors with a
     * 1dp accent border.
     */
    fun notificationBackground(context: Context, profile: AppearanceProfile): Drawable {
        val colors = colors(profile)
        val focus = focusColors(profile)
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(colors.surface, colors.surfaceAlt, colors.surface),
        ).apply {
            cornerRadius = dp(context, profile.corners.radiusDp).toFloat()
            setStroke(dp(context, 1), focus.accent.withAlpha(190))
        }
    }

    private fun dialogBackground(context: Context, profile: AppearanceProfile): GradientDrawable {
        val colors = colors(profile)
        val focus = focusColors(profile)
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                colors.surface.mix(colors.background, 0.12f),
                colors.surfaceAlt,
                colors.surface.mix(colors.background, 0.12f),
            ),
        ).apply {
            // The corners are 5dp rounder than items and panels, and the border is a thicker 2dp
            // line.
            cornerRadius = dp(context, profile.corners.radiusDp + 5).toFloat()
            setStroke(dp(context, 2), focus.accent.withAlpha(190))
        }
    }

    /**
     * StateListDrawable uses the first state that matches, so pressed wins over focused, focused
     * over selected, and the empty state set must come last as the default. The selected fill
     * alpha is intensity*0.42; for example, BALANCED gives 145*0.42 = 60.
     */
    fun menuItemBackground(context: Context, profile: AppearanceProfile): Drawable {
        val colors = colors(profile)
        val focus = focusColors(profile)
        val intensity = when (profile.focus) {
            AppearanceFocus.SUBTLE -> 88
            AppearanceFocus.BALANCED -> 145
            AppearanceFocus.NEON -> 215
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), focusedShape(context, profile, colors, focus, true))
            addState(intArrayOf(android.R.attr.state_focused), focusedShape(context, profile, colors, focus, false))
            addState(
                intArrayOf(android.R.attr.state_selected),
                itemShape(
                    context,
                    profile,
                    fill = focus.accent.withAlpha((intensity * 0.42f).toInt()),
                    stroke = focus.accent.withAlpha(205),
                    strokeWidth = dp(context, 2),
                ),
            )
            // The idle fill alpha is panelOpacityPercent*2, which withAlpha clamps to 255; for
            // example, 80% gives 160, and anything over 127% is fully opaque.
            addState(
                intArrayOf(),
                itemShape(
                    context,
                    profile,
                    fill = colors.surface.withAlpha(profile.panelOpacityPercent * 2),
                    stroke = colors.surfaceAlt.withAlpha(210),
                    strokeWidth = dp(context, 1),
                ),
            )
        }
    }

    /**
     * An oval plate behind icons such as the brand logo, with a nearly opaque surfaceAlt fill and
     * a 1dp accent ring.
     */
    fun iconPlateBackground(context: Context, profile: AppearanceProfile): GradientDrawable {
        val colors = colors(profile)
        val focus = focusColors(profile)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colors.surfaceAlt.withAlpha(225))
            setStroke(dp(context, 1), focus.accent.withAlpha(185))
        }
    }

    /**
     * As with state lists, the first matching row wins: focused views get the core color, selected
     * views the accent, and all others the accent at 225 alpha.
     */
    fun iconTint(profile: AppearanceProfile): ColorStateList {
        val focus = focusColors(profile)
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(),
            ),
            intArrayOf(focus.core, focus.accent, focus.accent.withAlpha(225)),
        )
    }

    /**
     * profile.focus sets the glow strength, and profile.focusStyle sets the stroke width, fill and
     * stroke color. For example, GLASS with BALANCED gives a fill alpha of 88*0.88 = 77 and a 2dp
     * core-colored stroke.
     */
    private fun focusedShape(
        context: Context,
        profile: AppearanceProfile,
        colors: AppearancePaletteColors,
        focus: AppearanceFocusColors,
        pressed: Boolean,
    ): Drawable {
        val glowStrength = when (profile.focus) {
            AppearanceFocus.SUBTLE -> 0.72f
            AppearanceFocus.BALANCED -> 0.88f
            AppearanceFocus.NEON -> 1.0f
        }
        val strokeWidth = when (profile.focusStyle) {
            AppearanceFocusStyle.NEON -> dp(context, if (pressed) 4 else 3)
            AppearanceFocusStyle.OUTLINE -> dp(context, 4)
            AppearanceFocusStyle.SOLID, AppearanceFocusStyle.GLASS -> dp(context, 2)
        }
        val fill = when (profile.focusStyle) {
            AppearanceFocusStyle.SOLID -> colors.surfaceAlt.mix(focus.accent, if (pressed) 0.72f else 0.58f)
            AppearanceFocusStyle.OUTLINE -> colors.surface.withAlpha(246)
            // mix interpolates the alpha channel too, so the NEON fill blends both color and
            // opacity toward the accent.
            AppearanceFocusStyle.GLASS -> focus.accent.withAlpha((88 * glowStrength).toInt())
            AppearanceFocusStyle.NEON -> colors.surfaceAlt
                .withAlpha(250)
                .mix(focus.accent.withAlpha(245), 0.38f * glowStrength)
        }
        val stroke = when (profile.focusStyle) {
            AppearanceFocusStyle.OUTLINE -> focus.accent
            AppearanceFocusStyle.NEON -> focus.core
            AppearanceFocusStyle.SOLID, AppearanceFocusStyle.GLASS -> focus.core
        }

        // Every style except NEON ends here with a single rounded shape.
        val base = itemShape(context, profile, fill, stroke, strokeWidth)
        if (profile.focusStyle != AppearanceFocusStyle.NEON) return base

        val outerGlow = itemShape(
            context,
            profile,
            fill = focus.accent.withAlpha((72 * glowStrength).toInt()),
            stroke = focus.accent.withAlpha((220 * glowStrength).toInt()),
            strokeWidth = dp(context, 1),
        )
        // The glow layer is drawn first and fills the full bounds, while the base shape is inset
        // 2dp on every side, so a thin accent halo shows around it.
        return LayerDrawable(arrayOf(outerGlow, base)).apply {
            setLayerInset(1, dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2))
        }
    }

    /**
     * A rounded rectangle with the profile's corner radius, used for every menu and focus state.
     */
    private fun itemShape(
        context: Context,
        profile: AppearanceProfile,
        fill: Int,
        stroke: Int,
        strokeWidth: Int,
    ): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(context, profile.corners.radiusDp).toFloat()
            setColor(fill)
            setStroke(strokeWidth, stroke)
        }

    /**
     * Styles one view and then recurses into its children. The order matters: RecyclerView styling
     * is installed before the previewSurface check, and that check stops both this view and its
     * whole subtree from being styled.
     */
    private fun applyRecursively(
        view: View,
        profile: AppearanceProfile,
        focus: AppearanceFocusColors,
        isRoot: Boolean,
    ) {
        val isRecyclerView = view is RecyclerView
        if (isRecyclerView) {
            installRecyclerStyling(view as RecyclerView, profile)
        }

        val idName = resourceEntryName(view)
        if (idName == "previewSurface") return

        // A view counts as a panel only when it is not focusable and either its id name matches
        // isPanel or it is a non-root, non-recycler ViewGroup that already has a background.
        val isPanel = !view.isFocusable &&
            (isPanel(idName) || (!isRoot && view is ViewGroup && !isRecyclerView && view.background != null))
        if (isPanel) {
            view.background = panelBackground(view.context, profile, strong = isStrongPanel(idName))
        }

        // Focusable views get the state-list menu background and component scaling, except view
        // types listed in shouldStyleFocusable and the direct child of the content frame.
        if (view.isFocusable && shouldStyleFocusable(view) && !isActivityContentRoot(view)) {
            view.stateListAnimator = null
            view.background = menuItemBackground(view.context, profile)
            applyComponentScale(view, profile.componentScalePercent)
        }

        when (view) {
            is ImageView -> {
                if (idName == "deltaBrandLogo") {
                    view.background = iconPlateBackground(view.context, profile)
                    applyBrandLogo(view, profile)
                }
                // Only tints that currently match one of the legacy cyan values are replaced, so
                // icons with other deliberate tints keep them.
                if (view.imageTintList?.defaultColor?.let(::isLegacyCyan) == true) {
                    view.imageTintList = iconTint(profile)
                }
            }

            is ProgressBar -> {
                view.progressTintList = ColorStateList.valueOf(focus.accent)
                view.indeterminateTintList = ColorStateList.valueOf(focus.accent)
            }

            is TextView -> {
                // Same rule for text: only legacy cyan text becomes the accent color, and all
                // other text colors are left alone.
                if (isLegacyCyan(view.currentTextColor)) {
                    view.setTextColor(focus.accent)
                }
            }
        }

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyRecursively(view.getChildAt(index), profile, focus, isRoot = false)
            }
        }
    }

    /**
     * Runs once per profile signature per RecyclerView. On a change, it removes the previously
     * stored listener before adding a new one, so listeners never pile up across profile changes.
     */
    private fun installRecyclerStyling(recyclerView: RecyclerView, profile: AppearanceProfile) {
        val signature = profile.signature()
        if (recyclerView.getTag(R.id.appearanceRuntimeSignature) == signature) return

        (recyclerView.getTag(R.id.appearanceRuntimeRecyclerListener) as? RecyclerView.OnChildAttachStateChangeListener)
            ?.let(recyclerView::removeOnChildAttachStateChangeListener)

        // Rows are created and rebound while scrolling, so each row is styled when it attaches,
        // using the profile captured at install time.
        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                applyToView(view, profile)
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        }
        recyclerView.addOnChildAttachStateChangeListener(listener)
        recyclerView.setTag(R.id.appearanceRuntimeSignature, signature)
        recyclerView.setTag(R.id.appearanceRuntimeRecyclerListener, listener)

        // Rows that are already attached never trigger the listener, so they are styled directly
        // here.
        for (index in 0 until recyclerView.childCount) {
            applyToView(recyclerView.getChildAt(index), profile)
        }
    }

    /**
     * These view types keep their own backgrounds even when focusable, because the menu state-list
     * background would replace their track, text field or video surface.
     */
    private fun shouldStyleFocusable(view: View): Boolean =
        view !is RecyclerView &&
            view !is EditText &&
            view !is ImageView &&
            view !is ProgressBar &&
            view !is ScrollView &&
            view !is SeekBar &&
            view !is SurfaceView &&
            view !is TextureView

    /**
     * Matches the view set up as the activity root in applyToActivity, whose parent has the
     * android.R.id.content id.
     */
    private fun isActivityContentRoot(view: View): Boolean =
        (view.parent as? View)?.id == android.R.id.content

    /**
     * The first call stores the original width, height and minimum height in a tag, so repeated
     * calls scale from those values and do not compound. For example, 120% of 200 always gives
     * 240. Non-positive sizes such as MATCH_PARENT or WRAP_CONTENT are left unchanged.
     */
    private fun applyComponentScale(view: View, scalePercent: Int) {
        if (scalePercent == 100) return
        val params = view.layoutParams ?: return
        val originalSize = view.getTag(R.id.appearanceRuntimeOriginalSize) as? IntArray
            ?: intArrayOf(params.width, params.height, view.minimumHeight).also {
                view.setTag(R.id.appearanceRuntimeOriginalSize, it)
            }
        val scale = scalePercent.coerceIn(80, 135) / 100f
        if (originalSize[0] > 0) params.width = (originalSize[0] * scale).toInt()
        if (originalSize[1] > 0) params.height = (originalSize[1] * scale).toInt()
        if (originalSize[2] > 0) view.minimumHeight = (originalSize[2] * scale).toInt()
        view.layoutParams = params
    }

    /**
     * Returns an empty name for views without an id, and for ids that have no resource entry, such
     * as generated ids, where getResourceEntryName throws.
     */
    private fun resourceEntryName(view: View): String =
        if (view.id == View.NO_ID) {
            ""
        } else {
            runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        }

    /**
     * Compares in lowercase, so an id like playerInfoPanel matches the "panel" suffix.
     */
    private fun isPanel(idName: String): Boolean {
        if (idName.isBlank()) return false
        val value = idName.lowercase()
        return value.endsWith("panel") ||
            value.endsWith("shell") ||
            value.endsWith("topbar") ||
            value == "herocontainer" ||
            value == "previewmenu" ||
            value == "settingsnav" ||
            value == "epg" ||
            value == "tvchannellistheader" ||
            value == "iconplate" ||
            value == "posterframe" ||
            value == "tvwatchedbadge" ||
            value == "brandlogoglow"
    }

    /**
     * Uses contains rather than suffixes, so names such as categoryPanel or topbarShell count as
     * strong.
     */
    private fun isStrongPanel(idName: String): Boolean {
        val value = idName.lowercase()
        return value.contains("menu") ||
            value.contains("topbar") ||
            value.contains("category") ||
            value == "settingsnav"
    }

    /**
     * Decodes in two passes, because a stream is used up once read: first the bounds only, then
     * the pixels with a power-of-two sample size. For example, 3840x2160 against 1920x1080 gives a
     * sample of 2. Any exception, unreadable stream or zero size returns null.
     */
    private fun customImageDrawable(context: Context, rawUri: String?): Drawable? {
        val uri = rawUri?.takeIf { it.isNotBlank() }?.let(Uri::parse) ?: return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            val lowMemory = context.isLowMemoryDevice()
            val maxWidth = if (lowMemory) 1_280 else 1_920
            val maxHeight = if (lowMemory) 720 else 1_080
            val options = BitmapFactory.Options().apply {
                inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight)
                inPreferredConfig = Bitmap.Config.RGB_565 // half the memory of ARGB_8888
                inScaled = false
            }
            val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            bitmap?.let {
                BitmapDrawable(context.resources, it).apply {
                    gravity = android.view.Gravity.FILL
                    isFilterBitmap = true
                }
            }
        }.getOrNull()
    }

    /**
     * Uses the same two-pass decode as the background, but with a square limit and ARGB_8888 so
     * logo transparency is kept. The image is centered rather than stretched.
     */
    private fun customLogoDrawable(context: Context, rawUri: String?): Drawable? {
        val uri = rawUri?.takeIf { it.isNotBlank() }?.let(Uri::parse) ?: return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            val maxSize = if (context.isLowMemoryDevice()) 512 else 1_024
            val options = BitmapFactory.Options().apply {
                inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxSize, maxSize)
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
            val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            bitmap?.let {
                BitmapDrawable(context.resources, it).apply {
                    gravity = android.view.Gravity.CENTER
                    isFilterBitmap = true
                }
            }
        }.getOrNull()
    }

    /**
     * Never returns AUTO. An explicit choice is used as is; otherwise each palette maps to a
     * contrasting focus color, such as GOLD for blue tones and CYAN for purple or red tones.
     */
    private fun resolveFocusColor(profile: AppearanceProfile): AppearanceFocusColor =
        if (profile.focusColor != AppearanceFocusColor.AUTO) {
            profile.focusColor
        } else {
            when (profile.palette) {
                AppearancePalette.RETRO -> AppearanceFocusColor.GOLD
                AppearancePalette.CYAN, AppearancePalette.OCEAN, AppearancePalette.BLUE -> AppearanceFocusColor.GOLD
                AppearancePalette.PURPLE, AppearancePalette.MAGENTA -> AppearanceFocusColor.CYAN
                AppearancePalette.EMERALD, AppearancePalette.FOREST, AppearancePalette.LIME -> AppearanceFocusColor.GOLD
                AppearancePalette.AMBER, AppearancePalette.ORANGE -> AppearanceFocusColor.ELECTRIC_BLUE
                AppearancePalette.RUBY, AppearancePalette.ROSE -> AppearanceFocusColor.CYAN
                AppearancePalette.STEEL, AppearancePalette.MONOCHROME -> AppearanceFocusColor.CYAN
            }
        }

    /**
     * accentStrong is always white whatever the palette; only the other four colors vary.
     */
    private fun palette(
        accentRed: Int,
        accentGreen: Int,
        accentBlue: Int,
        backgroundRed: Int,
        backgroundGreen: Int,
        backgroundBlue: Int,
        surfaceRed: Int,
        surfaceGreen: Int,
        surfaceBlue: Int,
        surfaceAltRed: Int,
        surfaceAltGreen: Int,
        surfaceAltBlue: Int,
    ): AppearancePaletteColors =
        AppearancePaletteColors(
            accent = Color.rgb(accentRed, accentGreen, accentBlue),
            accentStrong = Color.WHITE,
            background = Color.rgb(backgroundRed, backgroundGreen, backgroundBlue),
            surface = Color.rgb(surfaceRed, surfaceGreen, surfaceBlue),
            surfaceAlt = Color.rgb(surfaceAltRed, surfaceAltGreen, surfaceAltBlue),
        )

    private fun linearGradient(
        colors: IntArray,
        orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT,
    ): GradientDrawable = GradientDrawable(orientation, colors)

    // Doubles the sample size until both scaled dimensions fall below the target
    private fun calculateSampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
        // The loop also stops once sample passes 0x3FFFFFFF, so sample*2 in the condition never
        // overflows Int.
        var sample = 1
        while (sample <= 0x3FFFFFFF &&
            (width / (sample * 2) >= targetWidth || height / (sample * 2) >= targetHeight)
        ) {
            sample *= 2
        }
        return sample
    }

    /**
     * Counts as low memory when the device reports low RAM, when its memory class is at most 192
     * MB, when the ActivityManager is missing (then 192 is assumed), or when the query throws.
     */
    private fun Context.isLowMemoryDevice(): Boolean =
        runCatching {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            manager?.isLowRamDevice == true || (manager?.memoryClass ?: 192) <= 192
        }.getOrDefault(true)

    /**
     * Replaces the alpha byte and keeps the RGB, clamping alpha to 0..255; for example,
     * withAlpha(300) gives full opacity.
     */
    private fun Int.withAlpha(alpha: Int): Int = (alpha.coerceIn(0, 255) shl 24) or (this and 0x00FFFFFF)

    private fun isLegacyCyan(color: Int): Boolean {
        // Forces full alpha so translucent variants of the same cyan still match.
        val opaque = color or 0xFF000000.toInt()
        return opaque == Color.rgb(92, 231, 255) ||
            opaque == Color.rgb(99, 235, 255) ||
            opaque == Color.rgb(18, 185, 242)
    }

    /**
     * Interpolates each of the four ARGB channels linearly, with the fraction clamped to 0..1. For
     * example, mixing black into white at 0.5 gives 127 per color channel, because toInt
     * truncates.
     */
    private fun Int.mix(other: Int, fraction: Float): Int {
        val ratio = fraction.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val start = (this shr shift) and 0xFF
            val end = (other shr shift) and 0xFF
            return (start + (end - start) * ratio).toInt().coerceIn(0, 255)
        }
        return Color.argb(channel(24), channel(16), channel(8), channel(0))
    }

    /**
     * Weights the gamma-encoded channels with green highest and blue lowest; the result runs from
     * 0 for black to 1 for white.
     */
    private fun Int.luminance(): Float {
        val red = Color.red(this) / 255f
        val green = Color.green(this) / 255f
        val blue = Color.blue(this) / 255f
        return 0.2126f * red + 0.7152f * green + 0.0722f * blue
    }

    /**
     * Truncates toward zero; for example, at density 1.5, 5dp gives 7px and 1dp gives 1px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
