package com.example.tviptv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.mockwebserver.MockWebServer
import java.util.concurrent.TimeUnit

/** Robolectric's device has no network by default; this gives it a validated Wi-Fi connection. */
fun connectNetwork(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    )
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** WorkManager (and the EPG database) built anew for this test's TvIptvApp, on a connected device. */
fun freshWorkManager(context: Context): WorkManager {
    connectNetwork(context)
    freshSingletons()
    return WorkManager.getInstance(context)
}

/** Waits (idling the main looper) until the unique work [name] has finished, and returns its last state. */
fun awaitUniqueWork(wm: WorkManager, name: String, timeoutMs: Long = 60_000): WorkInfo {
    var last: WorkInfo? = null
    idleMainUntil(timeoutMs, "work $name") {
        last = wm.getWorkInfosForUniqueWork(name).get().lastOrNull()
        last?.state?.isFinished == true
    }
    return last!!
}

/** The Xtream "action" of every request the stand-in got so far. */
fun MockWebServer.actions(): List<String> = generateSequence { takeRequest(0, TimeUnit.MILLISECONDS) }
    .mapNotNull { it.requestUrl?.queryParameter("action") }.toList()
