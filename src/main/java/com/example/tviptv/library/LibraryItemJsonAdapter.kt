/*
 * Converts LibraryItem to and from JSON objects with Moshi, handing each property to a per-type
 * adapter built once in the constructor. Reading collects the twelve known properties into
 * nullable locals, skips unknown names, and uses a bit mask to track which of the eight masked
 * properties appeared. If all eight appeared, the primary constructor is called. Otherwise a
 * cached reflective constructor receives the mask, so LibraryItem supplies its own values for the
 * absent ones. Writing visits all twelve properties in a fixed order.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LibraryItemJsonAdapter(moshi: Moshi) : JsonAdapter<LibraryItem>() {

    /**
     * The positions in this list are the indices selectName returns, so they must match branches 0
     * to 11 of fromJson. A name not in the list yields -1.
     */
    private val options = JsonReader.Options.of(
        "key", "type", "id", "title", "posterUrl", "tmdbId", "year", "rating",
        "overview", "addedAt", "containerExt", "metadataUpdatedAt"
    )

    /**
     * String::class.java and Long::class.java give adapters for non-null values, while
     * javaObjectType gives boxed Int, Double and Long adapters that can return null. Each adapter
     * is shared by every property of its type, and the last argument is only a name for error
     * messages.
     */
    private val stringAdapter    = moshi.adapter<String>(String::class.java,        emptySet(), "key")
    private val contentTypeAdapter = moshi.adapter<ContentType>(ContentType::class.java, emptySet(), "type")
    private val longAdapter      = moshi.adapter<Long>(Long::class.java,          emptySet(), "id")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java,   emptySet(), "posterUrl")
    private val nullableIntAdapter    = moshi.adapter<Int?>(Int::class.javaObjectType,    emptySet(), "tmdbId")
    private val nullableDoubleAdapter = moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "rating")
    private val nullableLongAdapter   = moshi.adapter<Long?>(Long::class.javaObjectType,   emptySet(), "metadataUpdatedAt")

    @Volatile private var constructorRef: Constructor<LibraryItem>? = null

    /**
     * This throws as soon as a required property holds an explicit JSON null. A required property
     * that is absent is reported only after the whole object has been read.
     */
    override fun fromJson(reader: JsonReader): LibraryItem {
        var key: String? = null
        var type: ContentType? = null
        var id: Long? = null
        var title: String? = null
        var posterUrl: String? = null
        var tmdbId: Int? = null
        var year: Int? = null
        var rating: Double? = null
        var overview: String? = null
        var addedAt: Long? = null
        var containerExt: String? = null
        var metadataUpdatedAt: Long? = null
        var mask = -1 // a set bit marks a defaulted parameter that was not present in the JSON

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName does not consume an unknown name, which is why the -1 branch skips both
            // the name and the value.
            when (reader.selectName(options)) {
                0  -> key     = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key", reader)
                1  -> type    = contentTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                2  -> id      = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                3  -> title   = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title", reader)
                // An explicit null still clears the bit, so null replaces LibraryItem's default
                // instead of falling back to it.
                4  -> { posterUrl = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000010.inv() }
                5  -> { tmdbId    = nullableIntAdapter.fromJson(reader);     mask = mask and 0x00000020.inv() }
                6  -> { year      = nullableIntAdapter.fromJson(reader);     mask = mask and 0x00000040.inv() }
                7  -> { rating    = nullableDoubleAdapter.fromJson(reader);  mask = mask and 0x00000080.inv() }
                8  -> { overview  = nullableStringAdapter.fromJson(reader);  mask = mask and 0x00000100.inv() }
                // addedAt may not be null when present, yet it is masked like the nullable
                // properties, so leaving it out lets LibraryItem's default apply.
                9  -> { addedAt   = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("addedAt", "addedAt", reader); mask = mask and 0x00000200.inv() }
                10 -> { containerExt = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000400.inv() }
                11 -> { metadataUpdatedAt = nullableLongAdapter.fromJson(reader); mask = mask and 0x00000800.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // This test is true only when bits 0x10 through 0x800 have all been cleared. For example,
        // JSON without "year" leaves 0x40 set, so mask differs and the reflective path below runs.
        if (mask == (0x00000010 or 0x00000020 or 0x00000040 or 0x00000080 or 0x00000100 or 0x00000200 or 0x00000400 or 0x00000800).inv()) {
            // Every defaulted parameter was present — call the primary constructor directly
            return LibraryItem(
                key        = key        ?: throw Util.missingProperty("key",    "key",    reader),
                type       = type       ?: throw Util.missingProperty("type",   "type",   reader),
                id         = id         ?: throw Util.missingProperty("id",     "id",     reader),
                title      = title      ?: throw Util.missingProperty("title",  "title",  reader),
                posterUrl  = posterUrl,
                tmdbId     = tmdbId,
                year       = year,
                rating     = rating,
                overview   = overview,
                addedAt    = addedAt    ?: 0L,
                containerExt = containerExt,
                metadataUpdatedAt = metadataUpdatedAt,
            )
        }

        // Some defaulted parameters are missing: use the synthetic defaults constructor via reflection
        val ctor = constructorRef ?: LibraryItem::class.java.getDeclaredConstructor(
            String::class.java, ContentType::class.java, Long::class.javaPrimitiveType,
            String::class.java, String::class.java, Int::class.javaObjectType,
            Int::class.javaObjectType, Double::class.javaObjectType, String::class.java,
            Long::class.javaPrimitiveType, String::class.java, Long::class.javaObjectType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // Required properties get no default through the mask, so their absence is reported here,
        // with the reader's current path, before any instance is built.
        if (key == null) throw Util.missingProperty("key", "key", reader)
        if (type == null) throw Util.missingProperty("type", "type", reader)
        if (id == null) throw Util.missingProperty("id", "id", reader)
        if (title == null) throw Util.missingProperty("title", "title", reader)
        // Set mask bits tell the constructor to ignore the passed value and use LibraryItem's
        // default, which is why the 0L given for an absent addedAt is never kept. The trailing
        // null fills the marker parameter.
        return ctor.newInstance(
            key, type, id, title, posterUrl, tmdbId, year, rating, overview,
            addedAt ?: 0L, containerExt, metadataUpdatedAt, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value_: LibraryItem?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("key");              stringAdapter.toJson(writer, value_.key)
        writer.name("type");             contentTypeAdapter.toJson(writer, value_.type)
        writer.name("id");               longAdapter.toJson(writer, value_.id)
        writer.name("title");            stringAdapter.toJson(writer, value_.title)
        // Whether a null property appears in the output depends on the writer's serializeNulls
        // setting, since the nullable adapter writes a JSON null for it.
        writer.name("posterUrl");        nullableStringAdapter.toJson(writer, value_.posterUrl)
        writer.name("tmdbId");           nullableIntAdapter.toJson(writer, value_.tmdbId)
        writer.name("year");             nullableIntAdapter.toJson(writer, value_.year)
        writer.name("rating");           nullableDoubleAdapter.toJson(writer, value_.rating)
        writer.name("overview");         nullableStringAdapter.toJson(writer, value_.overview)
        writer.name("addedAt");          longAdapter.toJson(writer, value_.addedAt)
        writer.name("containerExt");     nullableStringAdapter.toJson(writer, value_.containerExt)
        writer.name("metadataUpdatedAt"); nullableLongAdapter.toJson(writer, value_.metadataUpdatedAt)
        writer.endObject()
    }

    /**
     * A fixed label returned when the adapter is printed; it holds no state.
     */
    override fun toString() = "GeneratedJsonAdapter(LibraryItem)"
}
