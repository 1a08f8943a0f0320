/*
 * Converts CloudMediaResolveBatchRequest to and from JSON and hands the items array to a list
 * adapter built from the item type. fromJson reads keys in any order, requires items, and clears a
 * mask bit for each defaulted option it sees. When all four options are present it calls the
 * primary constructor; otherwise it passes the mask to a lazily cached reflective constructor that
 * fills in the declared defaults. toJson writes all five fields.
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
 * Moshi adapter for [CloudMediaResolveBatchRequest].
 */
class CloudMediaResolveBatchRequestJsonAdapter(
        moshi: Moshi
) : JsonAdapter<CloudMediaResolveBatchRequest>() {
    /**
     * selectName returns an index into this table, so the order here fixes the when cases: 0
     * items, 1 defaultType, 2 forceRefresh, 3 cacheOnly, 4 maxItems.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("items", "defaultType", "forceRefresh", "cacheOnly", "maxItems")
    /**
     * Because this is built from the parameterized List type, Moshi supplies a list adapter that
     * reads each element with the adapter it resolves for CloudMediaResolveBatchItem.
     */
    private val listOfCloudMediaResolveBatchItemAdapter = moshi.adapter<List<CloudMediaResolveBatchItem>>(
            Types.newParameterizedType(List::class.java, CloudMediaResolveBatchItem::class.java),
            emptySet(),
            "items"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "defaultType")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(java.lang.Boolean.TYPE, emptySet(), "forceRefresh")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Integer.TYPE, emptySet(), "maxItems")

    /**
     * Looked up only when some defaulted option is missing, then reused for every later call.
     */
    @Volatile
    private var constructorRef: Constructor<CloudMediaResolveBatchRequest>? = null

    override fun fromJson(reader: JsonReader): CloudMediaResolveBatchRequest {
        // The false and 0 starting values are placeholders: when a key is absent, its mask bit
        // stays set and the constructor applies the declared default instead. Example:
        // {"items":[]} passes maxItems 0 with bit 0x10 set, which yields maxItems 40.
        var items: List<CloudMediaResolveBatchItem>? = null
        var defaultType: String? = null
        var forceRefresh: Boolean = false
        var cacheOnly: Boolean = false
        var maxItems: Int = 0
        // Mask starts at all-bits-set (-1); each field with a default clears its bit when read.
        // Bits: defaultType=0x02, forceRefresh=0x04, cacheOnly=0x08, maxItems=0x10
        // All four cleared → every defaulted field present.
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue(); continue }
                0 -> {
                    // items has no mask bit. An explicit null throws unexpectedNull here, and an
                    // absent key throws missingProperty once the object is closed.
                    items = listOfCloudMediaResolveBatchItemAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("items", "items", reader)
                }
                1 -> {
                    defaultType = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("defaultType", "defaultType", reader)
                    mask = mask and 0b0010.inv()
                }
                2 -> {
                    forceRefresh = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("forceRefresh", "forceRefresh", reader)
                    mask = mask and 0b0100.inv()
                }
                3 -> {
                    cacheOnly = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("cacheOnly", "cacheOnly", reader)
                    mask = mask and 0b1000.inv()
                }
                4 -> {
                    maxItems = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("maxItems", "maxItems", reader)
                    mask = mask and 0b10000.inv()
                }
            }
        }
        reader.endObject()

        // This value is -1 with 0x1E cleared. defaultType!! cannot fail on this path, because bit
        // 0x02 is cleared only after a non-null value has been read.
        if (mask == 0xffffffe1.toInt()) {
            return CloudMediaResolveBatchRequest(
                    items ?: throw Util.missingProperty("items", "items", reader),
                    defaultType!!,
                    forceRefresh,
                    cacheOnly,
                    maxItems
            )
        }

        // Takes the five fields, then the int mask and a marker passed as null; the result is
        // stored so later calls skip the reflective lookup.
        val ctor = constructorRef ?: CloudMediaResolveBatchRequest::class.java.getDeclaredConstructor(
                List::class.java,
                String::class.java,
                java.lang.Boolean.TYPE,
                java.lang.Boolean.TYPE,
                Integer.TYPE,
                Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        return ctor.newInstance(
                items ?: throw Util.missingProperty("items", "items", reader),
                defaultType,
                forceRefresh,
                cacheOnly,
                maxItems,
                mask,
                null
        )
    }

    /**
     * Always writes all five fields, defaults included, so reading the output back restores the
     * same values.
     */
    override fun toJson(writer: JsonWriter, value: CloudMediaResolveBatchRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("items")
        listOfCloudMediaResolveBatchItemAdapter.toJson(writer, value.items)
        writer.name("defaultType")
        stringAdapter.toJson(writer, value.defaultType)
        writer.name("forceRefresh")
        booleanAdapter.toJson(writer, value.forceRefresh)
        writer.name("cacheOnly")
        booleanAdapter.toJson(writer, value.cacheOnly)
        writer.name("maxItems")
        intAdapter.toJson(writer, value.maxItems)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CloudMediaResolveBatchRequest)"
}
