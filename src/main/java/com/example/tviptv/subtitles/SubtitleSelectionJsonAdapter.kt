/*
 * Reads and writes SubtitleSelection as a JSON object with five named fields, using Moshi's String
 * and Long adapters. fromJson matches names by their position in options, rejects explicit nulls,
 * skips unknown names, and records in mask0 whether delayMs was seen. When delayMs is absent, it
 * calls Kotlin's default-argument constructor through reflection so the class default applies, and
 * it caches that constructor.
 */
package com.example.tviptv.subtitles

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ClassName", "REDUNDANT_PROJECTION", "RedundantExplicitType", "LocalVariableName", "RedundantVisibilityModifier")
public class SubtitleSelectionJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SubtitleSelection>() {
    /**
     * selectName returns the index of the matched name in this list, and the when branches in
     * fromJson rely on that index, so reordering the list breaks the mapping.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("localPath", "language",
            "source", "lastUsedMs", "delayMs")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "localPath")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "lastUsedMs")

    /**
     * Holds the reflective constructor once it is looked up; it is volatile so other threads see
     * it once set, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<SubtitleSelection>? = null

    override fun toString(): String = "GeneratedJsonAdapter(SubtitleSelection)"

    override fun fromJson(reader: JsonReader): SubtitleSelection {
        var localPath: String? = null
        var language: String? = null
        var source: String? = null
        var lastUsedMs: Long? = null
        var delayMs: Long = 0L
        // All bits set means no defaulted parameter was supplied; bit 4 (value 16) stands for
        // delayMs, the fifth constructor parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a non-null field throws here, while an absent field fails later
                // as missing.
                0 -> localPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localPath", "localPath", reader)
                1 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language", "language", reader)
                2 -> source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source", "source", reader)
                3 -> lastUsedMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUsedMs", "lastUsedMs", reader)
                4 -> {
                    delayMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delayMs", "delayMs", reader)
                    // delayMs was read, so the default value is not needed
                    mask0 = mask0 and -17
                }
                -1 -> {
                    // Unknown names are skipped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -17 means delayMs was read, so the ordinary constructor receives every value.
        if (mask0 == -17) {
            return SubtitleSelection(
                localPath = localPath ?: throw Util.missingProperty("localPath", "localPath", reader),
                language = language ?: throw Util.missingProperty("language", "language", reader),
                source = source ?: throw Util.missingProperty("source", "source", reader),
                lastUsedMs = lastUsedMs ?: throw Util.missingProperty("lastUsedMs", "lastUsedMs", reader),
                delayMs = delayMs
            )
        } else {
            // Otherwise Kotlin's default-argument constructor takes the mask and a marker, and
            // fills delayMs with the class default of 0.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    SubtitleSelection::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            return localConstructor.newInstance(
                localPath ?: throw Util.missingProperty("localPath", "localPath", reader),
                language ?: throw Util.missingProperty("language", "language", reader),
                source ?: throw Util.missingProperty("source", "source", reader),
                lastUsedMs ?: throw Util.missingProperty("lastUsedMs", "lastUsedMs", reader),
                delayMs,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: SubtitleSelection?) {
        // A null value cannot be written here, because this adapter writes only objects; callers
        // must wrap it with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All five fields are written every time, including delayMs when it is 0.
        writer.beginObject()
        writer.name("localPath")
        stringAdapter.toJson(writer, value.localPath)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("source")
        stringAdapter.toJson(writer, value.source)
        writer.name("lastUsedMs")
        longAdapter.toJson(writer, value.lastUsedMs)
        writer.name("delayMs")
        longAdapter.toJson(writer, value.delayMs)
        writer.endObject()
    }
}
