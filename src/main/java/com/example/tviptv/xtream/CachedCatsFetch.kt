/*
 * Returns the category list for a kind from the repository's catsCache while the entry is younger
 * than ttlCatsMs; otherwise it runs block. If block fails, it falls back to the stale entry.
 */
package com.example.tviptv.xtream

import com.example.tviptv.provider.ProviderLoadPolicy
import java.util.concurrent.CancellationException

suspend fun cachedCatsFetch(
    kind: String,
    repository: XtreamRepository,
    block: suspend () -> List<Category>
): List<Category> {
    val key = "cats:$kind"
    val now = System.currentTimeMillis()
    val oldEntry = repository.catsCache[key] as XtreamRepository.CacheEntry<List<Category>>?
    if (oldEntry != null && now - oldEntry.savedAtMs < repository.ttlCatsMs) {
        return oldEntry.value
    }
    return try {
        val fresh = block()
        if (ProviderLoadPolicy.shouldCacheProviderResponse(fresh.size)) {
            repository.catsCache[key] = XtreamRepository.CacheEntry(fresh, System.currentTimeMillis())
            fresh
        } else {
            // A response that should not be cached is dropped and the cache is left unchanged. The
            // old list is returned, or an empty list if there is none.
            val old = oldEntry?.value
            if (old.isNullOrEmpty()) emptyList() else old
        }
    } catch (t: Throwable) {
        // Coroutine cancellation must propagate, so it is never replaced by the stale value.
        if (t is CancellationException) throw t
        // On failure, fall back to the stale cached value if there is one
        oldEntry?.value ?: throw t
    }
}
