/*
 * Converts CloudDiscoveryItemsResponse to and from JSON with Moshi, handing each value to a
 * per-type adapter obtained from the Moshi instance at construction. fromJson reads keys in any
 * order and matches them against a fixed name table whose indexes drive a when block. Each
 * recognised key clears one bit in a mask. After the object ends, the mask decides whether to call
 * the primary constructor or a defaults constructor found by reflection, which is cached in a
 * volatile field shared across calls. toJson writes all fifteen properties in declaration order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for CloudDiscoveryItemsResponse.
 */
class CloudDiscoveryItemsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudDiscoveryItemsResponse>() {

    /**
     * Holds the defaults constructor, filled on the first parse that lacks some key. It is
     * volatile so a value stored by one thread is visible to others; if two threads race, each
     * performs the lookup and stores its result.
     */
    @Volatile
    private var constructorRef: Constructor<CloudDiscoveryItemsResponse>? = null

    /**
     * Order matters here: selectName returns the index of the matched name, and indexes 0 to 14
     * are the branch labels in fromJson, which follow the constructor's parameter order. Adding or
     * reordering a name means moving its branch and mask bit with it.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "ok",
            "cachedOnly",
            "mediaType",
            "version",
            "updatedAt",
            "total",
            "count",
            "rowCount",
            "limit",
            "offset",
            "nextOffset",
            "hasMore",
            "items",
            "error",
            "message"
        )

    /**
     * One adapter per value type is shared by every field of that type; the last argument names a
     * property for Moshi's error reporting.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "mediaType")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "updatedAt")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "total")
    /**
     * Items are read as a parameterized List<CloudRailItem>, so each element is decoded by
     * whatever adapter Moshi resolves for CloudRailItem.
     */
    private val listOfCloudRailItemAdapter: JsonAdapter<List<CloudRailItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CloudRailItem::class.java), emptySet(), "items")

    /**
     * Reports the adapter kind and its target type; 49 is only the builder's starting capacity.
     */
    override fun toString(): String {
        return buildString(49) {
            append("GeneratedJsonAdapter(")
            append("CloudDiscoveryItemsResponse")
            append(')')
        }
    }

    /**
     * Reads one JSON object. If a key appears twice, its last value wins, and unknown keys are
     * skipped.
     */
    override fun fromJson(reader: JsonReader): CloudDiscoveryItemsResponse {
        // These starting values are placeholders. When a key is absent its bit stays set and the
        // defaults constructor ignores the value passed for it, so limit ends up as 500 from the
        // data class, not this 0.
        var okValue: Boolean? = false
        var cachedOnlyValue: Boolean? = false

        var mediaTypeValue: String? = null
        var versionValue: String? = null

        var updatedAtValue: Long? = 0L

        var totalValue: Int? = 0

        var countValue: Int? = 0

        var rowCountValue: Int? = 0

        var limitValue: Int? = 0

        var offsetValue: Int? = 0

        var nextOffsetValue: Int? = 0

        var hasMoreValue: Boolean? = false

        var itemsValue: List<CloudRailItem>? = null

        var errorValue: String? = null
        var messageValue: String? = null

        // All 32 bits start set, and bit i is cleared when the key at option index i is seen, so
        // only the low 15 bits can change.
        var mask0 = 0xffffffff.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unrecognised key is discarded together with its whole value, including
                    // nested objects or arrays, so extra fields do not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    val v = booleanAdapter.fromJson(reader)
                    // A JSON null for a non-nullable property throws instead of falling back to
                    // the default. The same rule holds for the other primitive fields and for
                    // items.
                    if (v == null) throw Util.unexpectedNull("ok", "ok", reader)
                    okValue = v
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    val v = booleanAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("cachedOnly", "cachedOnly", reader)
                    cachedOnlyValue = v
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    // Nullable strings accept an explicit null and still clear their bit, so a
                    // null that is present counts as given.
                    mediaTypeValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    versionValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    val v = longAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                    updatedAtValue = v
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    val v = intAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("total", "total", reader)
                    totalValue = v
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    val v = intAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("count", "count", reader)
                    countValue = v
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    val v = intAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("rowCount", "rowCount", reader)
                    rowCountValue = v
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    val v = intAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("limit", "limit", reader)
                    limitValue = v
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    val v = intAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("offset", "offset", reader)
                    offsetValue = v
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    val v = intAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("nextOffset", "nextOffset", reader)
                    nextOffsetValue = v
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    val v = booleanAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("hasMore", "hasMore", reader)
                    hasMoreValue = v
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    val v = listOfCloudRailItemAdapter.fromJson(reader)
                    if (v == null) throw Util.unexpectedNull("items", "items", reader)
                    itemsValue = v
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    errorValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    messageValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4000.inv()
                }
            }
        }
        reader.endObject()

        // 0xffff8000 is the start value with exactly the low 15 bits cleared, which means every
        // key appeared. For example, a body with only ok and items clears 0x1 and 0x1000, leaving
        // 0xffffeffe, so it takes the defaults path.
        if (mask0 == 0xffff8000.toInt()) {
            // Every field was present: call the primary constructor directly
            return CloudDiscoveryItemsResponse(
                ok = okValue as Boolean,
                cachedOnly = cachedOnlyValue as Boolean,
                mediaType = mediaTypeValue,
                version = versionValue,
                updatedAt = updatedAtValue as Long,
                total = totalValue as Int,
                count = countValue as Int,
                rowCount = rowCountValue as Int,
                limit = limitValue as Int,
                offset = offsetValue as Int,
                nextOffset = nextOffsetValue as Int,
                hasMore = hasMoreValue as Boolean,
                items = itemsValue as List<CloudRailItem>,
                error = errorValue,
                message = messageValue
            )
        } else {
            // Missing fields: use the synthetic defaults constructor (15 params + mask + marker)
            val constructor: Constructor<CloudDiscoveryItemsResponse> = this.constructorRef
                ?: CloudDiscoveryItemsResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    List::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Arguments follow the parameter order, then the mask, then null for the marker slot.
            // For each set bit the constructor uses the property's declared default, so a missing
            // cachedOnly becomes true and a missing items becomes an empty list, even though false
            // and null are passed.
            return constructor.newInstance(
                okValue,
                cachedOnlyValue,
                mediaTypeValue,
                versionValue,
                updatedAtValue,
                totalValue,
                countValue,
                rowCountValue,
                limitValue,
                offsetValue,
                nextOffsetValue,
                hasMoreValue,
                itemsValue,
                errorValue,
                messageValue,
                mask0,
                null
            )
        }
    }

    /**
     * Writes each property under the same name fromJson reads, so the two directions stay
     * symmetric.
     */
    override fun toJson(writer: JsonWriter, value_: CloudDiscoveryItemsResponse?) {
        if (value_ == null) {
            // A null top-level value is rejected here; callers that need null support must use the
            // nullSafe wrapper named in the message.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)

        writer.name("cachedOnly")
        booleanAdapter.toJson(writer, value_.cachedOnly)

        writer.name("mediaType")
        // A null string goes through the nullable adapter, and the writer's serializeNulls setting
        // decides whether the name and null are actually emitted.
        nullableStringAdapter.toJson(writer, value_.mediaType)

        writer.name("version")
        nullableStringAdapter.toJson(writer, value_.version)

        writer.name("updatedAt")
        longAdapter.toJson(writer, value_.updatedAt)

        writer.name("total")
        intAdapter.toJson(writer, value_.total)

        writer.name("count")
        intAdapter.toJson(writer, value_.count)

        writer.name("rowCount")
        intAdapter.toJson(writer, value_.rowCount)

        writer.name("limit")
        intAdapter.toJson(writer, value_.limit)

        writer.name("offset")
        intAdapter.toJson(writer, value_.offset)

        writer.name("nextOffset")
        intAdapter.toJson(writer, value_.nextOffset)

        writer.name("hasMore")
        booleanAdapter.toJson(writer, value_.hasMore)

        writer.name("items")
        // items cannot be null here because the property type is non-null; each element is written
        // by the CloudRailItem adapter.
        listOfCloudRailItemAdapter.toJson(writer, value_.items)

        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)

        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)

        writer.endObject()
    }
}
