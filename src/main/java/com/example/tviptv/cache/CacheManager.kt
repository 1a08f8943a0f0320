package com.example.tviptv.cache

import android.content.Context
import java.io.File

/**
 * Surface único para limpar caches do app. Cada diretório é apagado de forma
 * independente; uma falha em um não impede a limpeza dos demais.
 */
object CacheManager {

    /**
     * Each deletion runs on its own so a failure on one directory never stops the rest.
     * "coil_images" must match the disk cache directory set in CoilProvider.
     */
    fun clearAll(context: Context) {
        runCatching {
            File(context.cacheDir, "http_cache").deleteRecursively()
        }
        // Caches de catálogo TMDB.
        runCatching { File(context.filesDir, "tmdb_rails").deleteRecursively() }
        runCatching { File(context.cacheDir, "tmdb_cache").deleteRecursively() }
        runCatching { File(context.filesDir, "tmdb_meta").deleteRecursively() }
        // Cache de disco do Coil.
        runCatching {
            File(context.cacheDir, "coil_images").deleteRecursively()
        }
    }
}
