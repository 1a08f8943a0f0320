/*
 * Reports one finished "ready" stage, then always returns 0.
 */
package com.example.tviptv.catalog

suspend fun finalizeProSetupWarmCache(
    onProgress: ((stage: String, done: Int, total: Int) -> Unit)? = null,
): Int {
    onProgress?.invoke("ready", 1, 1)
    return 0
}
