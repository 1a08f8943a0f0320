/*
 * Display density is fixed in attachBaseContext, before any resources are read; the theme is set
 * in onCreate; profile styling is applied in onPostCreate. Subclasses inherit all three steps in
 * that order. Both the density choice and the landscape request take the television flag from the
 * UI mode, and handhelds also take their smallest width in dp.
 */
package com.example.tviptv.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.responsive.ResponsiveLayoutPolicy
import com.example.tviptv.ui.responsive.TvDensityPolicy

/**
 * Base of the app's screens: fits the 1280x720 design to the display (TvDensityPolicy, and the
 * handheld rules of ResponsiveLayoutPolicy), and applies the active appearance profile's theme
 * and view styling.
 */
open class ResponsiveTvActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Works on a copy, so the base context's configuration keeps its own density and only the
        // wrapped context sees the new one.
        val configuration = Configuration(newBase.resources.configuration)
        val metrics = newBase.resources.displayMetrics
        val television = isTelevision(configuration)
        // Television always gets a rewritten density; a handheld gets one only when the policy
        // accepts its smallest width.
        if (television ||
            ResponsiveLayoutPolicy.normalizesHandheldDensity(television, configuration.smallestScreenWidthDp)
        ) {
            configuration.densityDpi = if (television) {
                TvDensityPolicy.targetDensityDpi(metrics.widthPixels, metrics.heightPixels)
            } else {
                ResponsiveLayoutPolicy.handheldDensityDpi(metrics.widthPixels, metrics.heightPixels)
            }
            // The configuration context resolves dp and sp values against the rewritten density,
            // so every later inflation in this activity uses it.
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, or the window and the first views are built
        // with the manifest theme.
        setTheme(AppearanceRuntime.themeResource(AppearanceStore.currentNow(this)))
        super.onCreate(savedInstanceState)
        val configuration = resources.configuration
        if (ResponsiveLayoutPolicy.shouldRequestLandscape(isTelevision(configuration), configuration.smallestScreenWidthDp)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the whole onCreate chain, subclasses included, so views created there are
        // already present to be styled.
        AppearanceRuntime.applyToActivity(this, AppearanceStore.currentNow(this))
    }

    /**
     * The mask keeps only the device-type bits, so night-mode and other uiMode flags do not affect
     * the result.
     */
    private fun isTelevision(configuration: Configuration): Boolean =
        configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
}
