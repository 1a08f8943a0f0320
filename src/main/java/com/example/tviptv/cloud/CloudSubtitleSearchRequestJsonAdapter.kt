/*
 * Converts CloudSubtitleSearchRequest to and from JSON with Moshi. fromJson matches names against
 * the options table and hands each value to a per-type adapter. It also records in a bit mask
 * which parameters were supplied. If every optional field arrived, it calls the normal
 * constructor; otherwise a Kotlin defaults constructor, found by reflection, fills the rest.
 * toJson writes all eight properties in a fixed order. The options order, the when branches and
 * the mask bits must stay aligned with the data class's parameter order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudSubtitleSearchRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CloudSubtitleSearchRequest>() {
    /**
     * The index of each name here is what selectName returns, and it is also the bit position used
     * in the mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("providerTitle", "type", "year", "season",
            "episode", "languages", "imdbId", "tmdbId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "providerTitle")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "type")

    /**
     * Uses the boxed Integer type so year, season and episode can be null, and all three share
     * this adapter.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "year")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "languages")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "tmdbId")

    @Volatile
    private var constructorRef: Constructor<CloudSubtitleSearchRequest>? = null

    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter").append('(').append("CloudSubtitleSearchRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): CloudSubtitleSearchRequest {
        var providerTitle: String? = null
        var type: String? = null
        var year: Int? = null
        var season: Int? = null
        var episode: Int? = null
        var languages: List<String>? = null
        var imdbId: String? = null
        var tmdbId: Long? = null

        reader.beginObject()
        // A set bit means the parameter at that position keeps its default value
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Names not in options are skipped along with their values, so extra fields do
                    // not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // providerTitle clears no mask bit because it has no default. An explicit null
                // throws here, and a missing name throws after the loop.
                0 -> providerTitle = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("providerTitle", "providerTitle", reader)
                1 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0b00000010.inv()
                }
                2 -> {
                    year = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0b00000100.inv()
                }
                3 -> {
                    season = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0b00001000.inv()
                }
                4 -> {
                    episode = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0b00010000.inv()
                }
                5 -> {
                    // An explicit null for languages throws instead of falling back to the default
                    // list; only an absent key gets the default.
                    languages = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("languages", "languages", reader)
                    mask = mask and 0b00100000.inv()
                }
                6 -> {
                    imdbId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0b01000000.inv()
                }
                7 -> {
                    tmdbId = nullableLongAdapter.fromJson(reader)
                    mask = mask and 0b10000000.inv()
                }
            }
        }
        reader.endObject()
        // This equals a mask with only bits 1 to 7 cleared, meaning every optional field was
        // present; bit 0 is never cleared. Example: {"providerTitle":"A","year":2020} leaves the
        // mask at ~0b100, so this test fails and the defaults constructor runs.
        if (mask == 0b11111110.inv()) {
            // This is the path without reflection. languages!! holds because bit 5 is cleared only
            // after a non-null list was read.
            return CloudSubtitleSearchRequest(
                providerTitle = providerTitle ?: throw Util.missingProperty("providerTitle",
                        "providerTitle", reader),
                type = type,
                year = year,
                season = season,
                episode = episode,
                languages = languages!!,
                imdbId = imdbId,
                tmdbId = tmdbId,
            )
        } else {
            // The parameter types must mirror the data class constructor, followed by the Int mask
            // and the DefaultConstructorMarker that Kotlin adds for default arguments.
            val localConstructor: Constructor<CloudSubtitleSearchRequest> = this.constructorRef ?:
                CloudSubtitleSearchRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                    Int::class.javaObjectType, List::class.java, String::class.java,
                    Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // In the example above, the set bits make the constructor use the default list for
            // languages and null for the other missing fields. The trailing null fills the marker
            // slot.
            return localConstructor.newInstance(
                providerTitle ?: throw Util.missingProperty("providerTitle", "providerTitle", reader),
                type,
                year,
                season,
                episode,
                languages,
                imdbId,
                tmdbId,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CloudSubtitleSearchRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property name is written, even for null values; whether nulls appear in the output
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("providerTitle")
        stringAdapter.toJson(writer, value.providerTitle)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("year")
        nullableIntAdapter.toJson(writer, value.year)
        writer.name("season")
        nullableIntAdapter.toJson(writer, value.season)
        writer.name("episode")
        nullableIntAdapter.toJson(writer, value.episode)
        writer.name("languages")
        listOfStringAdapter.toJson(writer, value.languages)
        writer.name("imdbId")
        nullableStringAdapter.toJson(writer, value.imdbId)
        writer.name("tmdbId")
        nullableLongAdapter.toJson(writer, value.tmdbId)
        writer.endObject()
    }
}
