/*
 * Reads and writes CloudDiscoveryRailBundle as a JSON object with key, title, count and items,
 * passing each value to an adapter taken from the given Moshi instance. Reading makes one pass and
 * notes in a bit mask which of title, count and items were present. If all three were present it
 * calls the constructor directly; if any was absent it uses a cached reflective constructor that
 * lets the class supply their defaults. Writing always emits all four fields in one fixed order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudDiscoveryRailBundleJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudDiscoveryRailBundle>() {
    /**
     * selectName returns an index into this list, so the when branches in fromJson rely on this
     * exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("key", "title", "count", "items")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "key")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "title")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

    private val listOfCloudRailItemAdapter: JsonAdapter<List<CloudRailItem>> = moshi.adapter(Types.newParameterizedType(List::class.java, CloudRailItem::class.java), emptySet(), "items")

    /**
     * Filled on the first read that lacks a field and reused afterwards; volatile makes a stored
     * reference visible across threads, and simultaneous first reads may each perform the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CloudDiscoveryRailBundle>? = null

    override fun toString(): String = buildString(46) { append("GeneratedJsonAdapter(CloudDiscoveryRailBundle)") }

    override fun fromJson(reader: JsonReader): CloudDiscoveryRailBundle {
        var key: String? = null
        var title: String? = null
        var count: Int? = 0
        var items: List<CloudRailItem>? = null
        // Each cleared bit marks a defaulted property that was present in the JSON.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    key = this.stringAdapter.fromJson(reader)
                    if (key == null) {
                        throw Util.unexpectedNull("key", "key", reader)
                    }
                }
                1 -> {
                    title = this.nullableStringAdapter.fromJson(reader)
                    // An explicit null title is accepted and still clears bit 1, so null is kept
                    // instead of being replaced by a default.
                    mask = mask and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    count = this.intAdapter.fromJson(reader)
                    if (count == null) {
                        throw Util.unexpectedNull("count", "count", reader)
                    }
                    mask = mask and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    items = this.listOfCloudRailItemAdapter.fromJson(reader)
                    if (items == null) {
                        throw Util.unexpectedNull("items", "items", reader)
                    }
                    mask = mask and 0xFFFFFFF7.toInt()
                }
                -1 -> {
                    // Unknown names are dropped along with their values; a known name seen twice
                    // keeps the later value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 1, 2 and 3 from -1 gives 0xFFFFFFF1. JSON with only key and count leaves
        // 0xFFFFFFFB and takes the reflective path instead.
        if (mask == 0xFFFFFFF1.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return CloudDiscoveryRailBundle(
                key = key ?: throw Util.missingProperty("key", "key", reader),
                title = title,
                count = count!!,
                items = items as List<CloudRailItem>
            )
        } else {
            val localConstructor: Constructor<CloudDiscoveryRailBundle> = this.constructorRef ?:
            CloudDiscoveryRailBundle::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaPrimitiveType, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask and null marker pick the constructor form that uses the class default for
            // each property whose bit is still set, so the placeholder count and items passed in
            // that case are ignored.
            return localConstructor.newInstance(
                key ?: throw Util.missingProperty("key", "key", reader),
                title,
                count,
                items,
                mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CloudDiscoveryRailBundle?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        this.stringAdapter.toJson(writer, value_.key)
        writer.name("title")
        this.nullableStringAdapter.toJson(writer, value_.title)
        writer.name("count")
        this.intAdapter.toJson(writer, value_.count)
        writer.name("items")
        this.listOfCloudRailItemAdapter.toJson(writer, value_.items)
        writer.endObject()
    }
}
