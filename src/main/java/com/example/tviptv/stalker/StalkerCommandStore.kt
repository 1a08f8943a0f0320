/*
 * Persists per-account provider commands, keyed by kind and a positive id, in one shared SQLite
 * table, with each command encrypted through CredentialVault. The account scope is stored only as
 * a SHA-256 hex digest that partitions rows. Construction migrates an older JSON blob from shared
 * preferences into the table once. All database access goes through one process-wide helper
 * guarded by DB_LOCK, and clearAccount removes an account's rows, legacy preferences and session
 * data together.
 */
package com.example.tviptv.stalker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.tviptv.security.CredentialVault
import java.security.MessageDigest
import org.json.JSONObject

class StalkerCommandStore(context: Context, accountScope: String) {
    private val app = context.applicationContext
    private val scope = scopeKey(accountScope)
    private val legacyPrefsName = legacyPrefsName(accountScope)

    init {
        // Runs on every construction but returns at once after the migrated flag is set.
        migrateLegacyIfNeeded()
    }

    fun put(kind: String, id: Long, command: String) {
        putAll(listOf(Triple(kind, id, command)))
    }

    fun putAll(entries: Collection<Triple<String, Long, String>>) {
        if (entries.isEmpty()) return
        synchronized(DB_LOCK) {
            val db = helper(app).writableDatabase
            // One transaction makes the batch atomic; if setTransactionSuccessful is not reached,
            // endTransaction rolls everything back.
            db.beginTransaction()
            try {
                // Entries with a blank kind or command, or an id of zero or less, are skipped
                // silently instead of failing the batch.
                entries.forEach { (kind, rawId, rawCommand) ->
                    if (kind.isBlank() || rawId <= 0 || rawCommand.isBlank()) return@forEach
                    val values = ContentValues(4).apply {
                        put(COL_SCOPE, scope)
                        put(COL_KIND, kind)
                        put(COL_ID, rawId)
                        put(COL_COMMAND, CredentialVault.encrypt(rawCommand))
                    }
                    // REPLACE on the (scope, kind, id) primary key turns this into an upsert, so
                    // the latest command for an id wins.
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns null when no row matches or when the decrypted command is blank after trimming.
     */
    fun get(kind: String, id: Long): String? = synchronized(DB_LOCK) {
        helper(app).readableDatabase.query(
            TABLE,
            arrayOf(COL_COMMAND),
            "$COL_SCOPE=? AND $COL_KIND=? AND $COL_ID=?",
            arrayOf(scope, kind, id.toString()),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val encrypted = cursor.getString(0)
            CredentialVault.decryptOrLegacy(encrypted).orEmpty().trim().takeIf { it.isNotBlank() }
        }
    }

    private fun migrateLegacyIfNeeded() {
        val prefs = app.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SQLITE_MIGRATED, false)) return
        synchronized(DB_LOCK) {
            // Rechecked inside the lock so that concurrent constructions for one scope migrate
            // only once.
            if (prefs.getBoolean(KEY_SQLITE_MIGRATED, false)) return
            val raw = prefs.getString(KEY_ROWS, null).orEmpty()
            val decoded = CredentialVault.decryptOrLegacy(raw).orEmpty()
            // Corrupt or blank JSON becomes an empty object, so migration still finishes and sets
            // the flag.
            val json = runCatching { JSONObject(decoded.ifBlank { "{}" }) }
                .getOrDefault(JSONObject())
            val entries = mutableListOf<Triple<String, Long, String>>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val kind = key.substringBefore(':').trim()
                // Keys have the form kind:id; for example "vod:42" yields kind vod and id 42,
                // while a key with no colon or a non-numeric id is skipped.
                val id = key.substringAfter(':', "").toLongOrNull() ?: continue
                val command = json.optString(key).trim()
                if (kind.isNotBlank() && id > 0 && command.isNotBlank()) entries += Triple(kind, id, command)
            }
            // putAll takes DB_LOCK again, which works because JVM monitors are reentrant.
            if (entries.isNotEmpty()) putAll(entries)
            // commit writes synchronously, so the old blob is removed and the flag is on disk
            // before the lock is released.
            prefs.edit().remove(KEY_ROWS).putBoolean(KEY_SQLITE_MIGRATED, true).commit()
        }
    }

    private class CommandsDb(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "$COL_SCOPE TEXT NOT NULL," +
                    "$COL_KIND TEXT NOT NULL," +
                    "$COL_ID INTEGER NOT NULL," +
                    "$COL_COMMAND TEXT NOT NULL," +
                    "PRIMARY KEY($COL_SCOPE,$COL_KIND,$COL_ID)" +
                    ")"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        /**
         * Volatile lets the unsynchronized first read in helper see a fully constructed instance.
         */
        @Volatile
        private var databaseHelper: CommandsDb? = null
        private val DB_LOCK = Any()

        private fun helper(context: Context): CommandsDb =
            databaseHelper ?: synchronized(DB_LOCK) {
                databaseHelper ?: CommandsDb(context.applicationContext).also { databaseHelper = it }
            }

        fun clearAccount(context: Context, accountScope: String) {
            val app = context.applicationContext
            val scope = scopeKey(accountScope)
            synchronized(DB_LOCK) {
                helper(app).writableDatabase.delete(TABLE, "$COL_SCOPE=?", arrayOf(scope))
            }
            app.getSharedPreferences(legacyPrefsName(accountScope), Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
            // Also clears the account's session data, so no stale tokens outlive its commands.
            StalkerSessionStore.clearAccount(app, accountScope)
        }

        private fun legacyPrefsName(accountScope: String): String =
            "delta_stalker_commands_" + accountScope.replace(Regex("[^A-Za-z0-9_]"), "_")

        /**
         * Always 64 lowercase hex characters, whatever the length of the scope.
         */
        private fun scopeKey(accountScope: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(accountScope.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        private const val DATABASE_NAME = "delta_stalker_commands.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "commands"
        private const val COL_SCOPE = "account_scope"
        private const val COL_KIND = "kind"
        private const val COL_ID = "provider_id"
        private const val COL_COMMAND = "encrypted_command"
        private const val KEY_ROWS = "commands"
        private const val KEY_SQLITE_MIGRATED = "sqlite_migrated_v1"
    }
}
