/*
 * Converts CloudRailResponse objects to and from JSON with Moshi. fromJson walks the object's keys
 * and passes each known key's value to a delegate adapter for its type. It records which of the
 * nine keys appeared by clearing bits in a mask, then either calls the constructor directly or
 * uses the reflective defaults constructor, whose lookup is cached in constructorRef. toJson
 * writes all nine properties in a fixed order. The options list, the when branches, the mask bits
 * and the constructor arguments all follow one index order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudRailResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudRailResponse>() {
    /**
     * selectName returns a key's position in this list, so index i must stay the when branch i and
     * mask bit i; inserting or reordering names without changing both puts values into the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok",
        "mediaType", "type", "railKey", "availableOnly", "count", "items", "error", "message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "ok")

    /**
     * Shared by all five String properties, not only mediaType.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "mediaType")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "availableOnly")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

    private val listOfCloudRailItemAdapter: JsonAdapter<List<CloudRailItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CloudRailItem::class.java),
        emptySet(), "items")

    /**
     * Caches the defaults constructor found by reflection; two threads on first use may both look
     * it up and store equivalent results.
     */
    @Volatile
    private var constructorRef: Constructor<CloudRailResponse>? = null

    /**
     * 39 is the exact length of the text built here.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("CloudRailResponse").append(')') }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): CloudRailResponse {
        // ok and count start with placeholders because their constructor parameters are primitive;
        // if their key is missing, their mask bit stays set and the defaults constructor uses its
        // default instead.
        var ok: Boolean? = false
        var mediaType: String? = null
        var type: String? = null
        var railKey: String? = null
        var availableOnly: Boolean? = null
        var count: Int? = 0
        var items: List<CloudRailItem>? = null
        var error: String? = null
        var message: String? = null
        // Starts with every bit set, and each key read clears its own bit. Example: JSON with only
        // ok and items gives -1 & ~0x1 & ~0x40 = 0xffffffbe.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for ok, count or items throws a JsonDataException naming the
                    // key, while the other fields accept null; a repeated key overwrites the
                    // earlier value.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    mediaType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    railKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    availableOnly = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    items = listOfCloudRailItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "items", "items", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 means bits 0 to 8 are all cleared, so every key was present. ok, count and
        // items are then non-null, because a null would have thrown, so the casts below hold. The
        // example mask 0xffffffbe fails this test.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CloudRailResponse(
                ok = ok as Boolean,
                mediaType = mediaType,
                type = type,
                railKey = railKey,
                availableOnly = availableOnly,
                count = count as Int,
                items = items as List<CloudRailItem>,
                error = error,
                message = message
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CloudRailResponse> = this.constructorRef ?: CloudRailResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, Boolean::class.javaObjectType,
                Int::class.javaPrimitiveType, List::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // The mask follows the nine values and tells the defaults constructor which parameters
            // to fill from their defaults; the final null fills the marker parameter.
            return localConstructor.newInstance(
                ok,
                mediaType,
                type,
                railKey,
                availableOnly,
                count,
                items,
                error,
                message,
                mask0,
                null
            )
        }
    }

    /**
     * A null value throws instead of being written, and the nullSafe wrapper handles that case;
     * the writer's serializeNulls setting decides whether null properties appear.
     */
    override fun toJson(writer: JsonWriter, value_: CloudRailResponse?): Unit = if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    } else {
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("mediaType")
        nullableStringAdapter.toJson(writer, value_.mediaType)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("railKey")
        nullableStringAdapter.toJson(writer, value_.railKey)
        writer.name("availableOnly")
        nullableBooleanAdapter.toJson(writer, value_.availableOnly)
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.name("items")
        listOfCloudRailItemAdapter.toJson(writer, value_.items)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
        Unit
    }
}
