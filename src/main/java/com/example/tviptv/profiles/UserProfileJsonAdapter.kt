/*
 * Reads and writes UserProfile JSON with Moshi. fromJson matches field names by index, requires
 * non-null id and name, and clears one bit in a mask for each of the four fields that have
 * defaults. If all four are present it calls the constructor directly. Otherwise it calls Kotlin's
 * synthetic defaults constructor by reflection with that mask, so the missing fields take their
 * declared defaults. That constructor is looked up once and cached in a volatile field.
 */
package com.example.tviptv.profiles

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserProfileJsonAdapter(moshi: Moshi) : JsonAdapter<UserProfile>() {
    /**
     * The order of these names sets the indexes 0–5 that selectName returns, so it must match the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "pinHash",
        "lockedLiveCategories",
        "lockedMovieCategories",
        "lockedSeriesCategories"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "pinHash"
    )

    /**
     * javaObjectType gives java.lang.Long, because list elements are boxed.
     */
    private val listOfLongAdapter: JsonAdapter<List<Long>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
        emptySet(),
        "lockedLiveCategories"
    )

    /**
     * Volatile makes a cached constructor visible across threads; a race only means it is looked
     * up twice.
     */
    @Volatile
    private var constructorRef: Constructor<UserProfile>? = null

    override fun fromJson(reader: JsonReader): UserProfile {
        reader.beginObject()

        var id: String? = null
        var name: String? = null
        var pinHash: String? = null
        var lockedLive: List<Long>? = null
        var lockedMovies: List<Long>? = null
        var lockedSeries: List<Long>? = null
        // Bits of the properties that were present stay cleared for the defaults constructor
        var mask = -1
        while (reader.hasNext()) {
            // An unknown name gives -1, and both the name and its value are skipped.
            when (reader.selectName(options)) {
                0 -> {
                    // id and name throw on JSON null and leave the mask unchanged, since they have
                    // no defaults.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id",
                        "id",
                        reader
                    )
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "name",
                        "name",
                        reader
                    )
                }
                2 -> {
                    pinHash = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still clears bit 2, marking pinHash as present.
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    lockedLive = listOfLongAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lockedLiveCategories",
                        "lockedLiveCategories",
                        reader
                    )
                    // Each bit number matches the parameter position: 2 for pinHash through 5 for
                    // lockedSeriesCategories.
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    lockedMovies = listOfLongAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lockedMovieCategories",
                        "lockedMovieCategories",
                        reader
                    )
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    lockedSeries = listOfLongAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lockedSeriesCategories",
                        "lockedSeriesCategories",
                        reader
                    )
                    mask = mask and 0x20.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with bits 2–5 (0x3C = 60) cleared is -61, which means all four defaulted fields were
        // read and no defaults are needed.
        if (mask == -61) {
            return UserProfile(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                pinHash = pinHash,
                lockedLiveCategories = lockedLive as List<Long>,
                lockedMovieCategories = lockedMovies as List<Long>,
                lockedSeriesCategories = lockedSeries as List<Long>
            )
        }

        // The parameter types are the six properties followed by the Int mask and the marker type
        // that the synthetic defaults constructor takes.
        val constructor = constructorRef ?: UserProfile::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            List::class.java,
            List::class.java,
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Absent fields are passed as null with their bit still set, so the constructor uses the
        // defaults; for example, JSON with only id and name keeps mask -1 and gets three empty
        // lists. The final null fills the marker slot.
        return constructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            name ?: throw Util.missingProperty("name", "name", reader),
            pinHash,
            lockedLive,
            lockedMovies,
            lockedSeries,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserProfile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six names are written in a fixed order; a null pinHash goes to the writer as a JSON
        // null, which its serializeNulls setting may drop together with the name.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("pinHash")
        nullableStringAdapter.toJson(writer, value_.pinHash)
        writer.name("lockedLiveCategories")
        listOfLongAdapter.toJson(writer, value_.lockedLiveCategories)
        writer.name("lockedMovieCategories")
        listOfLongAdapter.toJson(writer, value_.lockedMovieCategories)
        writer.name("lockedSeriesCategories")
        listOfLongAdapter.toJson(writer, value_.lockedSeriesCategories)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(UserProfile)"
}
