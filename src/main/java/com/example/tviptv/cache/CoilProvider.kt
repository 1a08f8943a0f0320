package com.example.tviptv.cache

import android.content.Context
import android.graphics.Bitmap
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provedor único de [ImageLoader] do app.
 *
 * Configura memória e disco explicitamente; em devices com pouca RAM a
 * fatia de memória do cache é reduzida.
 */
object CoilProvider {

    @Volatile private var installed = false

    fun install(context: Context) {
        if (installed) return
        // Double-checked locking: the volatile flag skips the lock once installed, and the recheck
        // inside stops two threads from both building a loader.
        synchronized(this) {
            if (installed) return
            val app = context.applicationContext
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            // Without an ActivityManager, 256 MB is assumed, which does not count as low RAM. 192
            // MB or less does.
            val memMb = am?.memoryClass ?: 256
            val isLowRamDevice = am?.isLowRamDevice == true || memMb <= 192
            // Share of app memory given to the bitmap cache: 8% on low-RAM devices, 16% otherwise.
            val memPercent = if (isLowRamDevice) 0.08 else 0.16
            val loader = ImageLoader.Builder(app)
                .memoryCache {
                    MemoryCache.Builder(app)
                        .maxSizePercent(memPercent)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(app.cacheDir.resolve("coil_images"))
                        .maxSizeBytes(250L * 1024 * 1024)
                        .build()
                }
                // RGB_565 reduz o footprint por bitmap em relação a ARGB_8888.
                .bitmapConfig(Bitmap.Config.RGB_565)
                .crossfade(true)
                .respectCacheHeaders(false)
                .build()
            Coil.setImageLoader(loader)
            // The flag is set only after the loader is in place, so a thread that sees it can rely
            // on the configured loader.
            installed = true
        }
    }

    /**
     * Pré-carrega uma lista de URLs de poster no cache do Coil, para que as
     * imagens que renderizarem essas mesmas URLs depois já encontrem o bitmap
     * pronto. URLs vazias e repetidas são descartadas; em devices com pouca
     * RAM no máximo 16 itens são pré-carregados.
     */
    suspend fun prefetchPosters(
        context: Context,
        urls: List<String>,
        widthPx: Int = 300,
        heightPx: Int = 450,
        maxItems: Int = 48,
    ) = withContext(Dispatchers.IO) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        val memMb = am?.memoryClass ?: 256
        val isLowRamDevice = am?.isLowRamDevice == true || memMb <= 192
        // Low-RAM devices cap at 16, but a smaller caller value is kept.
        val effectiveMaxItems = if (isLowRamDevice) maxItems.coerceAtMost(16) else maxItems
        // take runs after distinct, so the cap counts unique trimmed URLs.
        val sanitized = urls.asSequence()
            .filterNotNull()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(effectiveMaxItems)
            .toList()
        if (sanitized.isEmpty()) return@withContext
        val loader = Coil.imageLoader(context.applicationContext)
        for (url in sanitized) {
            // enqueue does not wait for the load, so this returns once requests are queued, not
            // when images are cached.
            loader.enqueue(
                ImageRequest.Builder(context.applicationContext)
                    .data(url)
                    .size(widthPx, heightPx)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .allowHardware(true)
                    .build(),
            )
        }
    }
}
