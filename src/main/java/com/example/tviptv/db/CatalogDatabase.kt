package com.example.tviptv.db

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.tviptv.providers.ProviderAccountsStore
import java.io.File
import java.util.concurrent.Executors

/**
 * Raising the version needs a new Migration added in get, because only versions 1 to 7 fall back
 * to a destructive rebuild; exportSchema keeps a schema file per version when a schema location is
 * configured.
 */
@Database(
    entities = [
        LiveChannelEntity::class,
        MovieEntity::class,
        SeriesEntity::class,
        EpisodeEntity::class,
        CategoryEntity::class,
        CatalogMetaEntity::class,
        CatalogImportStagingEntity::class,
        DiscoveryRailEntity::class,
        CloudCatalogTitleEntity::class,
        MovieFts::class,
        SeriesFts::class
    ],
    version = 12,
    exportSchema = true
)
@TypeConverters(RoomConverters::class)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun liveDao(): LiveDao

    abstract fun movieDao(): MovieDao

    abstract fun seriesDao(): SeriesDao

    abstract fun episodeDao(): EpisodeDao

    abstract fun categoryDao(): CategoryDao

    abstract fun metaDao(): CatalogMetaDao

    abstract fun discoveryRailDao(): DiscoveryRailDao

    abstract fun cloudCatalogTitleDao(): CloudCatalogTitleDao

    companion object {
        /**
         * Bound on cached open databases; with 2, opening a third provider's database closes
         * whichever of the other two was used least recently.
         */
        private const val MAX_OPEN_DATABASES = 2
        private const val TAG = "CatalogDatabase"

        // LRU cache keyed by database name (one Room DB per provider).
        private val INSTANCES = LinkedHashMap<String, CatalogDatabase>(4, 0.75f, true)

        /**
         * Shared by every database built in get, so the thread count does not grow with the number
         * of providers; the single transaction thread runs transaction work one task at a time
         * across all open databases.
         */
        private val QUERY_EXECUTOR = Executors.newFixedThreadPool(2)
        private val TRANSACTION_EXECUTOR = Executors.newSingleThreadExecutor()

        /**
         * Resolves the name before taking the lock, then returns the cached instance, which the
         * access-ordered map also marks as most recently used, or builds, caches and returns a new
         * one.
         */
        fun get(context: Context): CatalogDatabase {
            val name = ProviderAccountsStore.activeCatalogDatabaseNow(context)
            synchronized(this) {
                INSTANCES[name]?.let { return it }
                val appContext = context.applicationContext
                val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // A device counts as low memory when it reports low RAM or a per-app heap class of
                // 192 MB or less; a missing ActivityManager defaults to 256 and so counts as
                // normal.
                val lowMemory = activityManager?.isLowRamDevice == true ||
                    (activityManager?.memoryClass ?: 256) <= 192
                // Used as a negative cache_size, so 2 * 1024 gives a 2 MiB page cache on
                // low-memory devices and 8 * 1024 gives 8 MiB otherwise.
                val cacheKiB = if (lowMemory) 2 * 1024 else 8 * 1024
                return Room.databaseBuilder(
                    appContext,
                    CatalogDatabase::class.java,
                    name
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .setQueryExecutor(QUERY_EXECUTOR)
                    .setTransactionExecutor(TRANSACTION_EXECUTOR)
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            super.onOpen(db)
                            runCatching { db.execSQL("PRAGMA optimize") }
                                .onFailure { throwable ->
                                    Log.w(TAG, "PRAGMA optimize is unavailable", throwable)
                                }
                            runCatching { db.execSQL("PRAGMA cache_size=-$cacheKiB") }
                                .onFailure { throwable ->
                                    Log.w(TAG, "PRAGMA cache_size could not be applied", throwable)
                                }
                        }
                    })
                    .addMigrations(MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12)
                    // Destructively migrate only from these old versions; later versions need an explicit migration.
                    .fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5, 6, 7)
                    .build()
                    .also { db ->
                        INSTANCES[name] = db
                        // Enforce the LRU bound by closing the least recently used other databases.
                        while (INSTANCES.size > MAX_OPEN_DATABASES) {
                            // Picks the first entry other than the one just added, which in access
                            // order is the least recently used; the break covers the case where
                            // only the new database is left.
                            val eldest = INSTANCES.entries.firstOrNull { it.key != name } ?: break
                            INSTANCES.remove(eldest.key)
                            // Close failures are ignored; the entry is already out of the map, so
                            // the next get for that name builds a new instance.
                            runCatching { eldest.value.close() }
                        }
                    }
            }
        }

        /**
         * Returns false at once for names isSafeDatabaseName rejects; otherwise closes and
         * uncaches a matching open instance, deletes through Context.deleteDatabase, then removes
         * any leftover -wal, -shm and -journal files.
         */
        fun deleteProviderDatabase(context: Context, databaseName: String): Boolean {
            if (!isSafeDatabaseName(databaseName)) return false
            synchronized(this) {
                INSTANCES.remove(databaseName)?.close()
            }
            val appContext = context.applicationContext
            val deleted = appContext.deleteDatabase(databaseName)
            val databaseFile = appContext.getDatabasePath(databaseName)
            listOf(
                databaseFile,
                File(databaseFile.path + "-wal"),
                File(databaseFile.path + "-shm"),
                File(databaseFile.path + "-journal")
            ).forEach { file ->
                if (file.exists()) runCatching { file.delete() }
            }
            // Counts as success if deleteDatabase reported a deletion or the main file is gone
            // afterwards, e.g. true for a name whose database never existed.
            return deleted || !databaseFile.exists()
        }

        /**
         * Closes every cached database, ignoring close failures, and empties the cache, so the
         * next get opens a fresh instance.
         */
        fun closeAll() {
            synchronized(this) {
                INSTANCES.values.forEach { db -> runCatching { db.close() } }
                INSTANCES.clear()
            }
        }

        /**
         * matches requires the whole name to fit, so only catalog.db or catalog_provider_ followed
         * by exactly 32 hex digits and .db can reach the deletion code.
         */
        private fun isSafeDatabaseName(name: String): Boolean {
            return name == "catalog.db" ||
                name.matches(Regex("""catalog_provider_[a-fA-F0-9]{32}\.db"""))
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                runCatching { db.execSQL("PRAGMA optimize") }
            }
        }

        internal val MIGRATION_9_10: Migration = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Checked first so a table that already has the column does not fail with a
                // duplicate column error.
                if (!db.hasColumn("live_channels", "epgChannelId")) {
                    db.execSQL("ALTER TABLE live_channels ADD COLUMN epgChannelId TEXT")
                }
                runCatching { db.execSQL("PRAGMA optimize") }
            }
        }

        /**
         * IF NOT EXISTS on the table and both indices lets this run on a database that already has
         * them without failing.
         */
        internal val MIGRATION_10_11: Migration = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table and both indices must match what Room expects for EpisodeEntity,
                // or schema validation fails after migration.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `series_episodes` (" +
                        "`seriesId` INTEGER NOT NULL, " +
                        "`season` INTEGER NOT NULL, " +
                        "`episodeNum` INTEGER NOT NULL, " +
                        "`streamId` INTEGER, " +
                        "`title` TEXT, " +
                        "`containerExt` TEXT, " +
                        "`contentHash` TEXT NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`seriesId`, `season`, `episodeNum`)" +
                        ")"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_series_episodes_seriesId ON `series_episodes` (`seriesId`)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_series_episodes_seriesId_season " +
                        "ON `series_episodes` (`seriesId`, `season`)"
                )
            }
        }

        /**
         * Adds the import_staging table keyed by scope and id; no existing table changes.
         */
        internal val MIGRATION_11_12: Migration = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `import_staging` (" +
                        "`scope` TEXT NOT NULL, " +
                        "`id` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`scope`, `id`)" +
                        ")"
                )
            }
        }

        private fun SupportSQLiteDatabase.hasColumn(table: String, column: String): Boolean {
            query("PRAGMA table_info(`${table.replace("`", "``")}`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex < 0) return false
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex).equals(column, ignoreCase = true)) return true
                }
            }
            return false
        }
    }
}
