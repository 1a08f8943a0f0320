/*
 * Converts ContinueEntry to and from a JSON object with the fields key, positionMs, durationMs and
 * updatedAt. Reading skips unknown names and throws on null or missing required fields. Only
 * updatedAt may be absent: a bit mask records whether it was read and picks either the primary
 * constructor or a reflectively found one that applies its default. Writing always emits all four
 * fields.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContinueEntryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ContinueEntry>() {
    /**
     * selectName returns the index in this list, so the when branches 0 to 3 must follow this
     * order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "key", "positionMs", "durationMs", "updatedAt"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "key"
    )
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType, emptySet(), "positionMs"
    )
    @Volatile
    private var constructorRef: Constructor<ContinueEntry>? = null

    override fun toString(): String {
        return buildString(35) {
            append("GeneratedJsonAdapter(").append("ContinueEntry").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ContinueEntry? {
        var key: String? = null
        var positionMs: Long? = null
        var durationMs: Long? = null
        // Placeholder passed on when updatedAt is absent; the default-aware constructor ignores it
        // while its mask bit stays set.
        var updatedAt: Long? = 0L
        // -1 sets every bit; bit 3 (value 8) stands for updatedAt, the fourth parameter, and is
        // cleared only once that field is read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            val selectName = reader.selectName(options)
            when (selectName) {
                -1 -> {
                    // Unknown names and their values are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws rather than counting as missing.
                    key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "key",
                        "key",
                        reader
                    )
                }
                1 -> {
                    positionMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "positionMs", "positionMs", reader
                    )
                }
                2 -> {
                    durationMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "durationMs", "durationMs", reader
                    )
                }
                3 -> {
                    updatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "updatedAt", "updatedAt", reader
                    )
                    mask = mask and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Equal only when updatedAt was read (-1 with bit 3 cleared), so every value came from
        // JSON and the plain constructor suffices.
        if (mask == 0xfffffff7.toInt()) {
            return ContinueEntry(
                key = key ?: throw Util.missingProperty("key", "key", reader),
                positionMs = positionMs ?: throw Util.missingProperty(
                    "positionMs", "positionMs", reader
                ),
                durationMs = durationMs ?: throw Util.missingProperty(
                    "durationMs", "durationMs", reader
                ),
                updatedAt = updatedAt!!
            )
        } else {
            // With updatedAt absent, e.g. {"key":"LIVE:5","positionMs":1000,"durationMs":5000},
            // the mask stays -1 and this constructor fills in System.currentTimeMillis().
            val localConstructor = this.constructorRef
                ?: ContinueEntry::class.java.getDeclaredConstructor(
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            return localConstructor.newInstance(
                key ?: throw Util.missingProperty("key", "key", reader),
                positionMs ?: throw Util.missingProperty("positionMs", "positionMs",
                    reader),
                durationMs ?: throw Util.missingProperty("durationMs", "durationMs",
                    reader),
                updatedAt,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ContinueEntry?) {
        // Null entries are rejected; writing null needs the nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All four fields are written, so a round trip keeps updatedAt.
        writer.beginObject()
        writer.name("key")
        stringAdapter.toJson(writer, value_.key)
        writer.name("positionMs")
        longAdapter.toJson(writer, value_.positionMs)
        writer.name("durationMs")
        longAdapter.toJson(writer, value_.durationMs)
        writer.name("updatedAt")
        longAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
