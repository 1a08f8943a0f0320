/*
 * Converts an EpgReminder to and from a JSON object with five fields using Moshi. fromJson matches
 * each key against a fixed name table, stores values in nullable locals, skips unknown keys, and
 * builds the reminder only once the object is closed. toJson writes the same five names in a fixed
 * order. The two string and long adapters are shared by every field of that type.
 */
package com.example.tviptv.epg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class EpgReminderJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EpgReminder>() {
    /**
     * The index of each name here is the number matched by the when branches in fromJson, so
     * reordering this list changes which field a value lands in.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "streamId", "channelTitle",
        "programTitle", "startMs")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "streamId")

    public override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("EpgReminder").append(')') }

    public override fun fromJson(reader: JsonReader): EpgReminder {
        var id: String? = null
        var streamId: Long? = null
        var channelTitle: String? = null
        var programTitle: String? = null
        var startMs: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the name's position in options, or -1 when the key is not one of
            // the five.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                // An explicit JSON null throws at once, while a key that is absent only fails
                // later in the constructor call.
                1 -> streamId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("streamId",
                    "streamId", reader)
                2 -> channelTitle = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("channelTitle", "channelTitle", reader)
                3 -> programTitle = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("programTitle", "programTitle", reader)
                4 -> startMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startMs",
                    "startMs", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue also consumes nested objects or arrays, so the reader stays on the
                    // next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing fields are checked in argument order, so {"id":"a","streamId":5} fails on
        // channelTitle first.
        return EpgReminder(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            streamId = streamId ?: throw Util.missingProperty("streamId", "streamId", reader),
            channelTitle = channelTitle ?: throw Util.missingProperty("channelTitle",
                    "channelTitle", reader),
            programTitle = programTitle ?: throw Util.missingProperty("programTitle",
                    "programTitle", reader),
            startMs = startMs ?: throw Util.missingProperty("startMs", "startMs", reader),
        )
    }

    public override fun toJson(writer: JsonWriter, value_: EpgReminder?) {
        if (value_ == null) {
            // A null reminder is rejected here, so callers must wrap this adapter with nullSafe to
            // write null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("streamId")
        longAdapter.toJson(writer, value_.streamId)
        writer.name("channelTitle")
        stringAdapter.toJson(writer, value_.channelTitle)
        writer.name("programTitle")
        stringAdapter.toJson(writer, value_.programTitle)
        writer.name("startMs")
        longAdapter.toJson(writer, value_.startMs)
        writer.endObject()
    }
}
