/*
 * Reads Long? values marked @FlexibleLong from either JSON numbers or numeric strings, and writes
 * them back as plain numbers or null.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

object FlexibleLongJsonAdapter {
    @FromJson
    @FlexibleLong
    fun fromJson(reader: JsonReader): Long? {
        return when (reader.peek()) {
            JsonReader.Token.NUMBER,
            JsonReader.Token.STRING -> {
                val raw = reader.nextString().trim()
                // Integers parse directly; otherwise a decimal is truncated, so " 42 " gives 42
                // and "3.9" gives 3, while text such as "abc" gives null.
                raw.toLongOrNull() ?: raw.toDoubleOrNull()?.toLong()
            }
            JsonReader.Token.NULL -> {
                reader.nextNull<Unit>()
                null
            }
            else -> {
                // Booleans, arrays and objects are consumed so the reader stays aligned, and each
                // yields null.
                reader.skipValue()
                null
            }
        }
    }

    @ToJson
    fun toJson(
        writer: JsonWriter,
        @FlexibleLong value: Long?
    ) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
