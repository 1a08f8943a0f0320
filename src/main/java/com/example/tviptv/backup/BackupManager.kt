package com.example.tviptv.backup

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.tviptv.AppPrefs
import com.example.tviptv.BuildConfig
import com.example.tviptv.R
import com.example.tviptv.localization.AppLanguageManager
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes and reads the app's user data as one zip file: the AppPrefs DataStore (settings, active
 * login, profiles, favourites, recent and continue-watching lists, appearance, reminders) and the
 * SharedPreferences files of the stores listed below (provider accounts, device identities, watch
 * state, custom names, content locks, custom TV categories, user lists, player settings), plus the
 * app language. Catalog databases, caches and recordings are not included; the catalog is fetched
 * again from the provider. Values are copied as stored, so secrets the stores keep encrypted with
 * the device key stay encrypted and only decrypt again on the same installation.
 */
object BackupManager {

    private const val FORMAT = "tviptv-backup"
    private const val VERSION = 1

    private const val ENTRY_MANIFEST = "manifest.json"
    private const val ENTRY_PREFERENCES = "preferences.json"
    private const val ENTRY_SHARED_PREFERENCES = "shared_preferences.json"

    /**
     * Largest entry that is read back, far above any real backup, so a wrong file cannot exhaust
     * memory.
     */
    private const val MAX_ENTRY_BYTES = 64L * 1024L * 1024L

    /**
     * SharedPreferences files of user data. Runtime mirrors (appearance, profile, network) are
     * left out because they are rebuilt from the DataStore after an import; per-device state (cloud
     * device id, Stalker client identity, focus memory, EPG schedule marks, DVR jobs) stays with
     * the device.
     */
    private val SHARED_PREFERENCE_FILES = listOf(
        "delta_provider_accounts_v1",
        "delta_device_identity_v1",
        "delta_watch_state",
        "delta_custom_names",
        "delta_content_locks_v1",
        "tv_custom_categories_v1",
        "faza3_custom_names_v1",
        "faza3_user_lists_v1",
        "faza3_player_prefs_v1",
        "delta_player_runtime_v1",
    )

    private const val TYPE_BOOLEAN = "boolean"
    private const val TYPE_INT = "int"
    private const val TYPE_LONG = "long"
    private const val TYPE_FLOAT = "float"
    private const val TYPE_DOUBLE = "double"
    private const val TYPE_STRING = "string"
    private const val TYPE_STRING_SET = "string_set"

    suspend fun exportTo(context: Context, uri: Uri) {
        val app = context.applicationContext
        val preferences = AppPrefs.dataStore(app).data.first()
        withContext(Dispatchers.IO) {
            val manifest = JSONObject()
                .put("format", FORMAT)
                .put("version", VERSION)
                .put("createdAt", System.currentTimeMillis())
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appLanguage", AppLanguageManager.currentLanguageTag())
            val preferencesJson = JSONObject()
            preferences.asMap().forEach { (key, value) ->
                encodeValue(value)?.let { preferencesJson.put(key.name, it) }
            }
            val sharedJson = JSONObject()
            for (name in SHARED_PREFERENCE_FILES) {
                val values = JSONObject()
                app.getSharedPreferences(name, Context.MODE_PRIVATE).all.forEach { (key, value) ->
                    if (value != null) encodeValue(value)?.let { values.put(key, it) }
                }
                sharedJson.put(name, values)
            }
            // "wt" truncates an existing file, so a shorter backup leaves no old bytes behind.
            val output = app.contentResolver.openOutputStream(uri, "wt")
                ?: throw IllegalStateException("Unable to open the selected file")
            ZipOutputStream(output.buffered()).use { zip ->
                writeEntry(zip, ENTRY_MANIFEST, manifest)
                writeEntry(zip, ENTRY_PREFERENCES, preferencesJson)
                writeEntry(zip, ENTRY_SHARED_PREFERENCES, sharedJson)
            }
        }
    }

    /**
     * Replaces the current data with the backup's. The whole file is read and checked before
     * anything is written, so a file that is not a backup, or is damaged, changes nothing.
     */
    suspend fun importFrom(context: Context, uri: Uri) {
        val app = context.applicationContext
        val entries = withContext(Dispatchers.IO) { readEntries(app, uri) }
        val manifest = entries[ENTRY_MANIFEST]?.let { JSONObject(it) }
            ?: throw IllegalArgumentException("Not a backup file")
        require(manifest.optString("format") == FORMAT) { "Not a backup file" }
        val version = manifest.optInt("version", 0)
        require(version in 1..VERSION) { "Unsupported backup version $version" }

        val preferences = decodeValues(entries[ENTRY_PREFERENCES]?.let { JSONObject(it) } ?: JSONObject())
        val sharedJson = entries[ENTRY_SHARED_PREFERENCES]?.let { JSONObject(it) } ?: JSONObject()
        // Only the known files are restored; unknown names in the backup are ignored.
        val shared = SHARED_PREFERENCE_FILES.associateWith { name ->
            sharedJson.optJSONObject(name)?.let { decodeValues(it) }
        }

        AppPrefs.dataStore(app).edit { prefs ->
            prefs.clear()
            preferences.forEach { (name, value) -> putPreference(prefs, name, value) }
        }
        withContext(Dispatchers.IO) {
            shared.forEach { (name, values) ->
                // A file missing from the backup is left as it is.
                if (values == null) return@forEach
                val editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
                values.forEach { (key, value) ->
                    when (value) {
                        is Boolean -> editor.putBoolean(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Double -> editor.putFloat(key, value.toFloat())
                        is String -> editor.putString(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                }
                check(editor.commit()) { "Could not write $name" }
            }
        }
        AppPrefs.ensureNetworkSettingsMirror(app)
        // Clients built with the previous DNS settings are dropped, so the restored ones apply.
        NetworkModule.reset()
        // AppCompat switches the app locale on the main thread.
        if (manifest.has("appLanguage")) {
            val languageTag = manifest.optString("appLanguage")
            withContext(Dispatchers.Main) { AppLanguageManager.applyLanguage(app, languageTag) }
        }
    }

    private fun writeEntry(zip: ZipOutputStream, name: String, json: JSONObject) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(json.toString().toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    private fun readEntries(context: Context, uri: Uri): Map<String, String> {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException(context.uiText(R.string.runtime_backup_input_stream_failed))
        val wanted = setOf(ENTRY_MANIFEST, ENTRY_PREFERENCES, ENTRY_SHARED_PREFERENCES)
        val entries = HashMap<String, String>()
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (!entry.isDirectory && entry.name in wanted) {
                    entries[entry.name] = readLimited(zip, entry.name)
                }
                zip.closeEntry()
            }
        }
        return entries
    }

    private fun readLimited(zip: ZipInputStream, name: String): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val read = zip.read(buffer)
            if (read < 0) break
            total += read
            check(total <= MAX_ENTRY_BYTES) { "Backup entry $name is too large" }
            out.write(buffer, 0, read)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Each value is stored with its type, so an Int does not come back as a Long.
     */
    private fun encodeValue(value: Any): JSONObject? {
        val (type, encoded) = when (value) {
            is Boolean -> TYPE_BOOLEAN to value
            is Int -> TYPE_INT to value
            is Long -> TYPE_LONG to value
            is Float -> TYPE_FLOAT to value.toDouble()
            is Double -> TYPE_DOUBLE to value
            is String -> TYPE_STRING to value
            is Set<*> -> TYPE_STRING_SET to JSONArray(value.filterIsInstance<String>())
            else -> return null
        }
        return JSONObject().put("type", type).put("value", encoded)
    }

    private fun decodeValues(json: JSONObject): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        json.keys().forEach { key ->
            val entry = json.optJSONObject(key) ?: return@forEach
            val value: Any = when (entry.optString("type")) {
                TYPE_BOOLEAN -> entry.getBoolean("value")
                TYPE_INT -> entry.getInt("value")
                TYPE_LONG -> entry.getLong("value")
                TYPE_FLOAT -> entry.getDouble("value").toFloat()
                TYPE_DOUBLE -> entry.getDouble("value")
                TYPE_STRING -> entry.getString("value")
                TYPE_STRING_SET -> {
                    val array = entry.getJSONArray("value")
                    (0 until array.length()).map { array.getString(it) }.toSet()
                }
                else -> return@forEach
            }
            out[key] = value
        }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun putPreference(prefs: MutablePreferences, name: String, value: Any) {
        when (value) {
            is Boolean -> prefs[booleanPreferencesKey(name)] = value
            is Int -> prefs[intPreferencesKey(name)] = value
            is Long -> prefs[longPreferencesKey(name)] = value
            is Float -> prefs[floatPreferencesKey(name)] = value
            is Double -> prefs[doublePreferencesKey(name)] = value
            is String -> prefs[stringPreferencesKey(name)] = value
            is Set<*> -> prefs[stringSetPreferencesKey(name)] = value as Set<String>
        }
    }
}
