/*
 * Declares the Room database for EPG programs, mappings, source states and channels and shares one
 * lazily built instance, which deleteProviderData uses to wipe one provider's rows.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        EpgProgramEntity::class,
        EpgMappingEntity::class,
        EpgSourceStateEntity::class,
        EpgChannelEntity::class
    ],
    version = 2,
    exportSchema = false
)
internal abstract class EpgDatabase : RoomDatabase() {
    abstract fun programDao(): EpgProgramDao

    abstract fun mappingDao(): EpgMappingDao

    abstract fun sourceStateDao(): EpgSourceStateDao

    abstract fun channelDao(): EpgChannelDao

    companion object {
        @Volatile
        private var instance: EpgDatabase? = null

        fun get(context: Context): EpgDatabase {
            // Double-checked locking: the volatile read skips the lock once built, and the second
            // check inside synchronized stops two threads from each building a database.
            return instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding a caller's Activity context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    EpgDatabase::class.java,
                    "epg.db"
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .build()
                    .also { instance = it }
            }
        }

        /**
         * Clears both the providerSourceId and the provider-short id in three tables; with no
         * surrounding transaction, a failure partway leaves earlier deletes in place.
         */
        suspend fun deleteProviderData(context: Context, providerKey: String) {
            val database = get(context)
            val ssId = EpgImporter.providerSourceId(providerKey)
            val shortId = "provider-short:$providerKey"
            database.mappingDao().deleteProvider(providerKey)
            database.channelDao().clearSource(ssId)
            database.channelDao().clearSource(shortId)
            database.programDao().clearSource(ssId)
            database.programDao().clearSource(shortId)
            database.sourceStateDao().clearSource(ssId)
            database.sourceStateDao().clearSource(shortId)
        }
    }
}
