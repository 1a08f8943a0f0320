/*
 * Converts SeriesItem to and from a JSON object keyed name, series_id, category_id and cover,
 * using Moshi's nullable String and Long adapters. fromJson reads the keys in any order into
 * locals and records in mask0 which of the two defaulted properties arrived. When both arrived it
 * calls the plain constructor, and otherwise it calls a cached reflective defaults constructor.
 * toJson always writes the four keys in the same order.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SeriesItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SeriesItem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "series_id", "category_id",
      "cover")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "seriesId")

  @Volatile
  private var constructorRef: Constructor<SeriesItem>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("SeriesItem").append(')') }

  override fun fromJson(reader: JsonReader): SeriesItem {
    var name: String? = null
    var seriesId: Long? = null
    var categoryId: String? = null
    var cover: String? = null
    // Bit 2 tracks category_id and bit 3 tracks cover, matching their constructor positions; a set
    // bit means the default is used.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nullableStringAdapter.fromJson(reader)

        1 -> seriesId = nullableLongAdapter.fromJson(reader)

        2 -> {
          categoryId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }

        3 -> {
          cover = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }

        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With both keys present, -1 and -5 and -9 gives -13, which equals 0xfffffff3. With only
    // category_id present, mask0 is -5, so the reflective path gives cover its null default.
    if (mask0 == 0xfffffff3.toInt()) {
      return SeriesItem(
          name,
          seriesId,
          categoryId,
          cover
      )
    }
    // The constructor is resolved once and kept in constructorRef; its Int parameter takes the
    // mask and the marker slot takes null.
    val localConstructor: Constructor<SeriesItem> = this.constructorRef ?:
        SeriesItem::class.java.getDeclaredConstructor(String::class.java,
            Long::class.javaObjectType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
        it }
    return localConstructor.newInstance(
        name,
        seriesId,
        categoryId,
        cover,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: SeriesItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("series_id")
    nullableLongAdapter.toJson(writer, value_.seriesId)
    writer.name("category_id")
    nullableStringAdapter.toJson(writer, value_.categoryId)
    writer.name("cover")
    nullableStringAdapter.toJson(writer, value_.cover)
    writer.endObject()
  }
}
