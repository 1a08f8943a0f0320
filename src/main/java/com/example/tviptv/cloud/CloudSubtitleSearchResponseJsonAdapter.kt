/*
 * Converts CloudSubtitleSearchResponse to and from JSON with Moshi. fromJson tracks which fields
 * were supplied in a bit mask. It uses the plain constructor only when all five fields arrived;
 * otherwise a cached Kotlin defaults constructor supplies the missing ones. toJson writes every
 * field in declaration order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudSubtitleSearchResponseJsonAdapter(moshi: Moshi) :
        JsonAdapter<CloudSubtitleSearchResponse>() {
    /**
     * Indexes 0 to 4 match bits 0 to 4 of the mask and the order of the constructor parameters.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "title", "subtitles", "error",
            "message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "title")

    private val listOfCloudSubtitleSearchItemAdapter: JsonAdapter<List<CloudSubtitleSearchItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CloudSubtitleSearchItem::class.java),
        emptySet(), "subtitles")

    @Volatile
    private var constructorRef: Constructor<CloudSubtitleSearchResponse>? = null

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter").append('(').append("CloudSubtitleSearchResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): CloudSubtitleSearchResponse {
        // Starts as false rather than null so a value can be passed to the defaults constructor's
        // primitive boolean. If ok is absent, its mask bit stays set and the default true replaces
        // this false.
        var ok: Boolean? = false
        var title: String? = null
        var subtitles: List<CloudSubtitleSearchItem>? = null
        var error: String? = null
        var message: String? = null

        reader.beginObject()
        // A set bit means the parameter at that position keeps its default value
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null ok is rejected, so it never silently becomes false or the default
                    // true.
                    ok = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask = mask and 0b00000001.inv()
                }
                1 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0b00000010.inv()
                }
                2 -> {
                    // An explicit null subtitles list throws; only an absent key yields the
                    // empty-list default.
                    subtitles = listOfCloudSubtitleSearchItemAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("subtitles", "subtitles", reader)
                    mask = mask and 0b00000100.inv()
                }
                3 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0b00001000.inv()
                }
                4 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0b00010000.inv()
                }
            }
        }
        reader.endObject()
        // All five bits cleared means every field was present. Example: {"ok":false,"title":"x"}
        // clears only bits 0 and 1, leaving the mask at ~0b11. The defaults constructor then gives
        // empty subtitles and null error and message.
        if (mask == 0b00011111.inv()) {
            // ok!! and subtitles!! hold here because their bits clear only after a non-null read.
            return CloudSubtitleSearchResponse(
                ok = ok!!,
                title = title,
                subtitles = subtitles!!,
                error = error,
                message = message,
            )
        } else {
            // Mirrors the data class constructor, with a primitive boolean first, then the Int
            // mask and the DefaultConstructorMarker slot.
            val localConstructor: Constructor<CloudSubtitleSearchResponse> = this.constructorRef ?:
                CloudSubtitleSearchResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType, String::class.java, List::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                ok,
                title,
                subtitles,
                error,
                message,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CloudSubtitleSearchResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every field name, even for null values; how nulls appear depends on the writer's
        // serializeNulls setting.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("subtitles")
        listOfCloudSubtitleSearchItemAdapter.toJson(writer, value.subtitles)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
