/*
 * Reads a JSON object with an optional "epg_listings" array into a ShortEpgResponse, and writes it
 * back. fromJson reads the known key into a local and records its presence in a bit mask. It then
 * calls either the plain constructor or Kotlin's default-argument constructor, which is looked up
 * once by reflection and cached in constructorRef.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ShortEpgResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ShortEpgResponse>() {
    /**
     * selectName returns a key's position in this list, so "epg_listings" must stay at index 0 to
     * match the first branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("epg_listings")

    private val nullableListOfEpgListingAdapter: JsonAdapter<List<EpgListing>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, EpgListing::class.java),
            emptySet(), "listings")

    @Volatile
    private var constructorRef: Constructor<ShortEpgResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ShortEpgResponse)"

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun fromJson(reader: JsonReader): ShortEpgResponse {
        var listings: List<EpgListing>? = null
        // All bits start set. Bit 0 is cleared whenever the key is read, even when its value is
        // JSON null, so an explicit null gives null listings rather than the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    listings = nullableListOfEpgListingAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -2 is -1 with only bit 0 cleared, meaning the key was present, so the plain constructor
        // is enough.
        return if (mask0 == -2) {
            ShortEpgResponse(
                listings = listings,
            )
        } else {
            // Volatile, so a constructor cached by one thread is seen by others; concurrent first
            // calls may each look it up.
            val localConstructor = this.constructorRef ?:
                    ShortEpgResponse::class.java.getDeclaredConstructor(List::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // A set bit 0 tells this constructor to use the parameter's declared default instead
            // of the passed null.
            localConstructor.newInstance(listings,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ShortEpgResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("epg_listings")
        nullableListOfEpgListingAdapter.toJson(writer, value_.listings)
        writer.endObject()
    }
}
