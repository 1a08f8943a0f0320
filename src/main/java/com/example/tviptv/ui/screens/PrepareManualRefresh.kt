/*
 * Clears the network API cache, then resets the cloud client and the service locator so a manual
 * refresh starts without their earlier state.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.net.NetworkModule

internal fun prepareManualRefresh(context: Context) {
    NetworkModule.clearApiCache(context)
    IptvCloudClient.reset()
    ServiceLocator.clear()
}
