/*
 * Reads and writes TmdbLanguage JSON through Moshi, sharing one nullable String adapter for all
 * three fields. Reading matches keys against a fixed option list, stores each recognized value in
 * a local and skips unknown keys. Writing emits every key, including ones whose value is null.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class TmdbLanguageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TmdbLanguage>() {
  /**
   * The order here fixes the indices used in fromJson: 0 is iso_639_1, 1 is english_name and 2 is
   * name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("iso_639_1", "english_name",
      "name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "iso6391")

  public override fun toString(): String = "GeneratedJsonAdapter(TmdbLanguage)"

  public override fun fromJson(reader: JsonReader): TmdbLanguage {
    var iso6391: String? = null
    var englishName: String? = null
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value, so the last occurrence wins.
        0 -> iso6391 = nullableStringAdapter.fromJson(reader)
        1 -> englishName = nullableStringAdapter.fromJson(reader)
        2 -> name = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed: skipName consumes the key and skipValue the whole value,
          // including nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TmdbLanguage(
        iso6391 = iso6391,
        englishName = englishName,
        name = name,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: TmdbLanguage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("iso_639_1")
    nullableStringAdapter.toJson(writer, value_.iso6391)
    writer.name("english_name")
    nullableStringAdapter.toJson(writer, value_.englishName)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
