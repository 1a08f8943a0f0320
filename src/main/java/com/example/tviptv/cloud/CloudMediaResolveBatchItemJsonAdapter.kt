/*
 * Converts CloudMediaResolveBatchItem to and from JSON with Moshi. fromJson matches keys against
 * the options table in any order, skips unknown keys, and records in a bit mask which optional
 * fields appeared. When all of them appeared it calls the primary constructor; otherwise it passes
 * the mask to a cached reflective default-arguments constructor. toJson writes every field through
 * the same per-type adapters, which are fetched from Moshi once, when the adapter is created.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [CloudMediaResolveBatchItem].
 */
class CloudMediaResolveBatchItemJsonAdapter(
        moshi: Moshi
) : JsonAdapter<CloudMediaResolveBatchItem>() {
    /**
     * selectName returns an index into this table, so the when cases in fromJson depend on this
     * exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("localId", "providerStreamId", "providerTitle", "type", "year", "tmdbId", "imdbId")
    /**
     * One nullable String adapter serves all four optional strings, while providerTitle uses the
     * non-null adapter and has null rejected in fromJson.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "localId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "providerTitle")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "year")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "tmdbId")

    @Volatile
    private var constructorRef: Constructor<CloudMediaResolveBatchItem>? = null

    override fun fromJson(reader: JsonReader): CloudMediaResolveBatchItem {
        reader.beginObject()
        // Starts with all bits set, and reading a field clears its bit: localId 0x01,
        // providerStreamId 0x02, type 0x08, year 0x10, tmdbId 0x20, imdbId 0x40. Bit 0x04 is never
        // cleared because providerTitle has no default.
        var mask: Int = -1
        var localId: String? = null
        var providerStreamId: String? = null
        var providerTitle: String? = null
        var type: String? = null
        var year: Int? = null
        var tmdbId: Long? = null
        var imdbId: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> { localId = nullableStringAdapter.fromJson(reader); mask = mask and 0x01.inv() }
                1 -> { providerStreamId = nullableStringAdapter.fromJson(reader); mask = mask and 0x02.inv() }
                // An explicit JSON null fails here, while a missing key fails later through
                // missingProperty.
                2 -> { providerTitle = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("providerTitle", "providerTitle", reader) }
                3 -> { type = nullableStringAdapter.fromJson(reader); mask = mask and 0x08.inv() }
                4 -> { year = nullableIntAdapter.fromJson(reader); mask = mask and 0x10.inv() }
                5 -> { tmdbId = nullableLongAdapter.fromJson(reader); mask = mask and 0x20.inv() }
                6 -> { imdbId = nullableStringAdapter.fromJson(reader); mask = mask and 0x40.inv() }
            }
        }
        reader.endObject()
        // 0xffffff84 is -1 with the six optional bits (0x7B) cleared. Example:
        // {"providerTitle":"X","year":2020} leaves the mask at 0xffffffef, so control takes the
        // reflective path.
        if (mask == 0xffffff84.toInt()) {
            // Every defaulted field was present, so the primary constructor can be used.
            return CloudMediaResolveBatchItem(
                    localId = localId,
                    providerStreamId = providerStreamId,
                    providerTitle = providerTitle ?: throw Util.missingProperty("providerTitle", "providerTitle", reader),
                    type = type,
                    year = year,
                    tmdbId = tmdbId,
                    imdbId = imdbId
            )
        }

        // The signature is the seven fields, then an int mask and the marker. Each set bit makes
        // that parameter take its declared default, so the placeholder nulls passed for unseen
        // fields are ignored.
        val ctor = constructorRef ?: CloudMediaResolveBatchItem::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaObjectType, Long::class.javaObjectType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        return ctor.newInstance(
                localId,
                providerStreamId,
                providerTitle ?: throw Util.missingProperty("providerTitle", "providerTitle", reader),
                type,
                year,
                tmdbId,
                imdbId,
                mask,
                null
        )
    }

    /**
     * Emits all seven names in declaration order; null fields are handed to the nullable adapters
     * rather than skipped here.
     */
    override fun toJson(writer: JsonWriter, value: CloudMediaResolveBatchItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("localId"); nullableStringAdapter.toJson(writer, value.localId)
        writer.name("providerStreamId"); nullableStringAdapter.toJson(writer, value.providerStreamId)
        writer.name("providerTitle"); stringAdapter.toJson(writer, value.providerTitle)
        writer.name("type"); nullableStringAdapter.toJson(writer, value.type)
        writer.name("year"); nullableIntAdapter.toJson(writer, value.year)
        writer.name("tmdbId"); nullableLongAdapter.toJson(writer, value.tmdbId)
        writer.name("imdbId"); nullableStringAdapter.toJson(writer, value.imdbId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CloudMediaResolveBatchItem)"
}
