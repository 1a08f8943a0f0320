/*
 * Caches repositories for the active provider account and rebuilds one when the account key
 * changes. Each getter reads its volatile entry without locking, then rechecks inside
 * synchronized(this) before building, so callers racing on the same key share one instance. The
 * catalog getter builds through getXtreamRepository, which keeps both on the same content
 * repository. TMDB is cached by the identity of TmdbClient.api instead of the account.
 */
package com.example.tviptv

import android.content.Context
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.epg.UnifiedEpgRepository
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stalker.StalkerRepository
import com.example.tviptv.tmdb.TmdbClient
import com.example.tviptv.tmdb.TmdbRepository
import com.example.tviptv.xtream.XtreamClient
import com.example.tviptv.xtream.XtreamRepository
import java.util.Locale

/** Paylaşımlı repository (basit DI). */
object ServiceLocator {

    /**
     * Each cache holds its key and instance as one value, so a reader never pairs one key with
     * another key's instance.
     */
    @Volatile
    private var repoEntry: Pair<String, ContentProviderRepository>? = null

    @Volatile
    private var catalogEntry: Pair<String, CatalogRepository>? = null

    @Volatile
    private var unifiedEpgEntry: Pair<String, UnifiedEpgRepository>? = null

    private fun key(context: Context, creds: XtreamCreds): String {
        val scope = ProviderAccountsStore.activeScopeNow(context)
        val type = ProviderAccountsStore.activeProviderTypeNow(context).name
        val normalizedBase = creds.baseUrl.trim().lowercase(Locale.ROOT)
        return listOf(scope, type, normalizedBase, creds.username.trim(), creds.password).joinToString("\u0000")
    }

    fun getXtreamRepository(context: Context, creds: XtreamCreds): ContentProviderRepository {
        val newKey = key(context, creds)
        // This is the lock-free path. A mismatch falls through to a rebuild that replaces the
        // single cached entry, so switching back to an earlier account builds a new instance.
        repoEntry?.let { if (it.first == newKey) return it.second }
        synchronized(this) {
            repoEntry?.let { if (it.first == newKey) return it.second }
            val providerType = ProviderAccountsStore.activeProviderTypeNow(context)
            val r: ContentProviderRepository = when (providerType) {
                ProviderType.XTREAM -> {
                    val api = XtreamClient.create(
                        creds.baseUrl,
                        NetworkModule.providerOkHttp(context.applicationContext, creds.baseUrl),
                    )
                    XtreamRepository(api, creds.username, creds.password, creds.baseUrl)
                }
                // Only the base URL, username and scope reach StalkerRepository. The password
                // matters here only through the cache key.
                ProviderType.STALKER -> {
                    StalkerRepository(
                        context.applicationContext,
                        creds.baseUrl,
                        creds.username,
                        ProviderAccountsStore.activeScopeNow(context),
                    )
                }
            }
            repoEntry = newKey to r
            return r
        }
    }

    fun getCatalogRepository(context: Context, creds: XtreamCreds): CatalogRepository {
        val newKey = key(context, creds)
        catalogEntry?.let { if (it.first == newKey) return it.second }
        synchronized(this) {
            catalogEntry?.let { if (it.first == newKey) return it.second }
            // This nested call re-enters the monitor already held, which is allowed because
            // synchronized is reentrant. It reuses or refreshes repoEntry for this key.
            val xtreamRepo = getXtreamRepository(context.applicationContext, creds)
            val c = CatalogRepository(context.applicationContext, xtreamRepo, creds)
            catalogEntry = newKey to c
            return c
        }
    }

    fun getUnifiedEpgRepository(context: Context, creds: XtreamCreds): UnifiedEpgRepository {
        val newKey = key(context, creds)
        unifiedEpgEntry?.let { if (it.first == newKey) return it.second }
        synchronized(this) {
            unifiedEpgEntry?.let { if (it.first == newKey) return it.second }
            val repo = UnifiedEpgRepository(context.applicationContext, creds)
            unifiedEpgEntry = newKey to repo
            return repo
        }
    }

    @Volatile
    private var tmdb: TmdbRepository? = null

    @Volatile
    private var tmdbApi: Any? = null

    /**
     * The TMDB repository does not depend on the provider, so one instance serves every account.
     * It is rebuilt after clear() and when the TMDB client has been rebuilt.
     */
    fun getTmdbRepository(context: Context): TmdbRepository {
        val api = TmdbClient.api
        tmdb?.let { if (tmdbApi === api) return it }
        synchronized(this) {
            tmdb?.let { if (tmdbApi === api) return it }
            val r = TmdbRepository(context.applicationContext, api)
            // tmdb is written before tmdbApi. A lock-free reader in between sees the old api,
            // fails the identity check and waits on the lock, where the recheck succeeds.
            tmdb = r
            tmdbApi = api
            return r
        }
    }

    /**
     * clear takes no lock, so a getter already inside its synchronized block can store a fresh
     * entry right after these writes.
     */
    fun clear() {
        repoEntry = null
        catalogEntry = null
        unifiedEpgEntry = null
        tmdb = null
        tmdbApi = null
    }

    /**
     * Called when the credentials are cleared; every cached instance was built for them, so all
     * are dropped, as [clear] does.
     */
    fun resetRepository() = clear()
}
