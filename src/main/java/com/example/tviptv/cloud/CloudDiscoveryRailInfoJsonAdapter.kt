/*
 * Reads and writes CloudDiscoveryRailInfo as a JSON object with key, title, count and updatedAt,
 * delegating each value to adapters from the given Moshi instance. fromJson tracks in a bit mask
 * which of title, count and updatedAt appeared. When all three did, it builds the object directly;
 * otherwise it goes through a reflective constructor cached in constructorRef that applies the
 * declared defaults of null, 0 and 0L. toJson writes all four fields in declaration order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudDiscoveryRailInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudDiscoveryRailInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("key", "title", "count", "updatedAt")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "key")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "title")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "updatedAt")

    /**
     * Set by the first read that lacks a field and reused afterwards; volatile makes the stored
     * reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<CloudDiscoveryRailInfo>? = null

    override fun toString(): String = buildString(44) { append("GeneratedJsonAdapter(CloudDiscoveryRailInfo)") }

    override fun fromJson(reader: JsonReader): CloudDiscoveryRailInfo {
        var key: String? = null
        var title: String? = null
        var count: Int? = 0
        var updatedAt: Long? = 0L
        // Each cleared bit marks a defaulted property that was present in the JSON.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    key = this.stringAdapter.fromJson(reader)
                    // A null key is rejected at once, while an absent key is only reported after
                    // the object is closed.
                    if (key == null) {
                        throw Util.unexpectedNull("key", "key", reader)
                    }
                }
                1 -> {
                    title = this.nullableStringAdapter.fromJson(reader)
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
                    updatedAt = this.longAdapter.fromJson(reader)
                    // Unlike title, count and updatedAt refuse JSON null and throw rather than
                    // fall back to their defaults.
                    if (updatedAt == null) {
                        throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                    }
                    mask = mask and 0xFFFFFFF7.toInt()
                }
                -1 -> {
                    // Fields outside options are skipped whole, so extra fields in the input do
                    // not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bits 1, 2 and 3 track title, count and updatedAt, so all three present gives 0xFFFFFFF1.
        // JSON holding only key leaves -1 and is built by the default-aware constructor with title
        // null, count 0 and updatedAt 0L.
        if (mask == 0xFFFFFFF1.toInt()) {
            return CloudDiscoveryRailInfo(
                key = key ?: throw Util.missingProperty("key", "key", reader),
                title = title,
                count = count!!,
                updatedAt = updatedAt!!
            )
        } else {
            val localConstructor: Constructor<CloudDiscoveryRailInfo> = this.constructorRef ?:
            CloudDiscoveryRailInfo::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Bits still set in mask tell this constructor to ignore the matching arguments and
            // use the declared defaults instead.
            return localConstructor.newInstance(
                key ?: throw Util.missingProperty("key", "key", reader),
                title,
                count,
                updatedAt,
                mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CloudDiscoveryRailInfo?) {
        // A null value cannot be written here; wrapping the adapter with nullSafe handles null
        // before this point.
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
        writer.name("updatedAt")
        this.longAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
