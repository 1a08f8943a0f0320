/*
 * Reads and writes UsageEntry as a JSON object with "count" and "lastWatchedMs", both required and
 * non-null. fromJson gathers the two values while skipping unknown names, then builds the entry
 * once the object closes. toJson writes both properties in that order.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UsageEntryJsonAdapter(moshi: Moshi) : JsonAdapter<UsageEntry>() {

    private val options = JsonReader.Options.of("count", "lastWatchedMs")
    /**
     * Plain Int and Long classes give adapters for non-null values, which matches the two non-null
     * properties.
     */
    private val intAdapter  = moshi.adapter<Int>(Int::class.java,  emptySet(), "count")
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "lastWatchedMs")

    /**
     * An explicit JSON null fails at once with unexpectedNull, while a property that never appears
     * fails with missingProperty only after endObject.
     */
    override fun fromJson(reader: JsonReader): UsageEntry {
        var count: Int? = null
        var lastWatchedMs: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName leaves an unknown name unread, so the -1 branch must skip both the name
            // and its value.
            when (reader.selectName(options)) {
                0 -> count     = intAdapter.fromJson(reader)  ?: throw Util.unexpectedNull("count", "count", reader)
                1 -> lastWatchedMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastWatchedMs", "lastWatchedMs", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return UsageEntry(
            count       = count       ?: throw Util.missingProperty("count",        "count",        reader),
            lastWatchedMs = lastWatchedMs ?: throw Util.missingProperty("lastWatchedMs", "lastWatchedMs", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: UsageEntry?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("count");        intAdapter.toJson(writer, value_.count)
        writer.name("lastWatchedMs"); longAdapter.toJson(writer, value_.lastWatchedMs)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(UsageEntry)"
}
