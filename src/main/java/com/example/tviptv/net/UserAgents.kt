package com.example.tviptv.net

object UserAgents {
    /**
     * This is a fixed User-Agent string, so changing it changes what providers receive.
     */
    const val DELTA = "Delta/1.0 (Android TV)"
}
