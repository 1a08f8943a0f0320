/*
 * Converts CloudSubtitleSearchItem objects to and from JSON with Moshi. fromJson reads each known
 * key through a String or Boolean delegate and marks each key it reads by clearing a bit in mask0.
 * It then builds the item directly or through a cached reflective defaults constructor. toJson
 * writes the nine properties in the fixed key order. Every property is nullable, so no key rejects
 * a JSON null.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudSubtitleSearchItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudSubtitleSearchItem>() {
    /**
     * Each position here matches a when branch, a mask bit and the constructor's parameter order
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "source", "language",
        "name", "title", "format", "cached", "error", "downloadUrl")

    /**
     * Serves all seven String properties.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    /**
     * Serves both cached and error.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "cached")

    /**
     * Caches the reflective constructor lookup across calls; a race on first use only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CloudSubtitleSearchItem>? = null

    /**
     * 45 is the exact length of the text built here.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("CloudSubtitleSearchItem").append(')') }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): CloudSubtitleSearchItem {
        var id: String? = null
        var source: String? = null
        var language: String? = null
        var name: String? = null
        var title: String? = null
        var format: String? = null
        var cached: Boolean? = null
        var error: Boolean? = null
        var downloadUrl: String? = null
        // Each key read clears its bit. Example: an object with only id and language clears bits 0
        // and 2, which gives 0xfffffffa.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped; a repeated key overwrites its earlier value, and its bit
            // stays cleared.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    source = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    language = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    format = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    cached = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    error = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    downloadUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // Taken only when all nine keys appeared, even if their values were null; the example mask
        // 0xfffffffa goes to the else branch.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CloudSubtitleSearchItem(
                id = id,
                source = source,
                language = language,
                name = name,
                title = title,
                format = format,
                cached = cached,
                error = error,
                downloadUrl = downloadUrl
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CloudSubtitleSearchItem> = this.constructorRef ?:
            CloudSubtitleSearchItem::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.javaObjectType,
                Boolean::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Set mask bits make the defaults constructor use each absent parameter's default,
            // which is null for every property here, so the result equals a direct call with
            // nulls; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id,
                source,
                language,
                name,
                title,
                format,
                cached,
                error,
                downloadUrl,
                mask0,
                null
            )
        }
    }

    /**
     * A null item throws instead of being written as JSON null; the writer's serializeNulls
     * setting decides whether null properties are emitted.
     */
    override fun toJson(writer: JsonWriter, value_: CloudSubtitleSearchItem?): Unit = if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    } else {
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("source")
        nullableStringAdapter.toJson(writer, value_.source)
        writer.name("language")
        nullableStringAdapter.toJson(writer, value_.language)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("format")
        nullableStringAdapter.toJson(writer, value_.format)
        writer.name("cached")
        nullableBooleanAdapter.toJson(writer, value_.cached)
        writer.name("error")
        nullableBooleanAdapter.toJson(writer, value_.error)
        writer.name("downloadUrl")
        nullableStringAdapter.toJson(writer, value_.downloadUrl)
        writer.endObject()
        Unit
    }
}
