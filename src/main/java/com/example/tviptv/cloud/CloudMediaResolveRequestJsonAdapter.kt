/*
 * Converts CloudMediaResolveRequest to and from JSON objects with Moshi. fromJson finds each key's
 * position in options and hands its value to a per-type adapter built once from the Moshi
 * instance. It also records in a bitmask which defaulted fields appeared. The mask then picks
 * either the primary constructor or a defaults constructor found by reflection and cached in
 * constructorRef. toJson writes all seven fields in a fixed order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class CloudMediaResolveRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudMediaResolveRequest>() {
    /**
     * selectName returns a name's index in this list, so the branches in fromJson must keep this
     * order; a name that isn't listed gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "providerTitle",
        "type",
        "year",
        "tmdbId",
        "imdbId",
        "forceRefresh",
        "cacheOnly",
    )

    /**
     * One adapter serves both providerTitle and type; the last argument is the field name Moshi
     * reports in errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "providerTitle",
    )
    /**
     * The boxed Integer class lets a JSON null come back as null instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        "year",
    )
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
        Long::class.javaObjectType,
        emptySet(),
        "tmdbId",
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "imdbId",
    )
    /**
     * Shared by forceRefresh and cacheOnly.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(),
        "forceRefresh",
    )

    /**
     * Filled lazily on the first read that lacks a defaulted key; volatile so that other threads
     * see the stored constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CloudMediaResolveRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CloudMediaResolveRequest)"

    override fun fromJson(reader: JsonReader): CloudMediaResolveRequest {
        // Required strings stay null when their key never appears, and that case is reported only
        // after the object ends.
        var providerTitle: String? = null
        var type: String? = null
        var year: Int? = null
        var tmdbId: Long? = null
        var imdbId: String? = null
        var forceRefresh: Boolean = false
        var cacheOnly: Boolean = false
        // All bits start set. Bits 2 to 6 stand for year, tmdbId, imdbId, forceRefresh and
        // cacheOnly, in that order, and each is cleared when its key is read. Bits 0 and 1 belong
        // to the two required fields and are never cleared.
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // A key repeated in the input is read again, and the last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    providerTitle = stringAdapter.fromJson(reader)
                    if (providerTitle == null) {
                        // An explicit JSON null for a required field fails here, while a missing
                        // key fails only after endObject.
                        throw Util.unexpectedNull(
                            "providerTitle",
                            "providerTitle",
                            reader,
                        )
                    }
                }
                1 -> {
                    type = stringAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull(
                            "type",
                            "type",
                            reader,
                        )
                    }
                }
                2 -> {
                    year = nullableIntAdapter.fromJson(reader)
                    // Bit 2 is cleared even when the value was JSON null, so an explicit null
                    // replaces the constructor default for year.
                    mask = mask and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    tmdbId = nullableLongAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    imdbId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    forceRefresh = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "forceRefresh",
                            "forceRefresh",
                            reader,
                        )
                    mask = mask and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    cacheOnly = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "cacheOnly",
                            "cacheOnly",
                            reader,
                        )
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                -1 -> {
                    // Unknown keys are dropped together with their values, so extra fields in the
                    // input are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every field with a default value was present, so the primary constructor can be used directly
        if (mask == 0xFFFFFF83.toInt()) {
            // 0xFFFFFF83 is -1 with bits 2 to 6 (0x7C) cleared, meaning all five defaulted keys
            // were read.
            return CloudMediaResolveRequest(
                providerTitle = providerTitle ?: throw Util.missingProperty(
                    "providerTitle",
                    "providerTitle",
                    reader,
                ),
                type = type ?: throw Util.missingProperty(
                    "type",
                    "type",
                    reader,
                ),
                year = year,
                tmdbId = tmdbId,
                imdbId = imdbId,
                forceRefresh = forceRefresh,
                cacheOnly = cacheOnly,
            )
        }
        // In Kotlin's defaults constructor, a set bit in the extra Int makes that parameter take
        // its declared default. For example, with only year and cacheOnly present the mask is
        // 0xFFFFFFBB, so tmdbId, imdbId and forceRefresh fall back to their defaults. Concurrent
        // first calls may each do the lookup.
        val localConstructor: Constructor<CloudMediaResolveRequest> =
            this.constructorRef ?: CloudMediaResolveRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.javaObjectType,
                Long::class.javaObjectType,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Locals passed into slots whose bit is still set are ignored by that constructor, and the
        // final null fills the marker parameter.
        return localConstructor.newInstance(
            providerTitle ?: throw Util.missingProperty(
                "providerTitle",
                "providerTitle",
                reader,
            ),
            type ?: throw Util.missingProperty(
                "type",
                "type",
                reader,
            ),
            year,
            tmdbId,
            imdbId,
            forceRefresh,
            cacheOnly,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CloudMediaResolveRequest?) {
        // A null request is rejected here instead of being written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in the same order as options, each through the adapter that reads it.
        writer.beginObject()
        writer.name("providerTitle")
        stringAdapter.toJson(writer, value_.providerTitle)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("year")
        nullableIntAdapter.toJson(writer, value_.year)
        writer.name("tmdbId")
        nullableLongAdapter.toJson(writer, value_.tmdbId)
        writer.name("imdbId")
        nullableStringAdapter.toJson(writer, value_.imdbId)
        writer.name("forceRefresh")
        booleanAdapter.toJson(writer, value_.forceRefresh)
        writer.name("cacheOnly")
        booleanAdapter.toJson(writer, value_.cacheOnly)
        writer.endObject()
    }
}
