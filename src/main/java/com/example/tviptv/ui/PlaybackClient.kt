/*
 * Returns NetworkModule's playback OkHttpClient, built from the application context rather than
 * from the activity.
 */
package com.example.tviptv.ui

import com.example.tviptv.net.NetworkModule
import okhttp3.OkHttpClient

internal suspend fun TvPlayerActivity.playbackClient(): OkHttpClient =
    NetworkModule.playbackOkHttp(applicationContext)
