/*
 * Saves the DoH checkbox and the chosen provider key, then resets the network module, cloud client
 * and service locator before confirming with a toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule

internal suspend fun SettingsFragment.saveNetworkSettings(dohProviders: List<Pair<String, String>>) {
    val ctx = context ?: return
    // The spinner position indexes dohProviders; an out-of-range position, such as -1 when nothing
    // is selected, falls back to "cloudflare".
    val provider = dohProviders.getOrNull(b.spDohProvider.selectedItemPosition)?.first ?: "cloudflare"
    AppPrefs.saveNetwork(ctx, b.cbDoh.isChecked, provider)
    // These resets run only after the new prefs are written, so anything rebuilt afterwards reads
    // the updated network settings.
    NetworkModule.reset()
    IptvCloudClient.reset()
    ServiceLocator.clear()
    toast(uiText(R.string.runtime_saved_network_settings_0e5562bb))
}
