/*
 * Converts TmdbGenresResponse to and from JSON with Moshi, handing the genre list to an adapter
 * for List<TmdbGenre> that it takes from the Moshi instance when constructed. Reading walks the
 * object's keys, keeps only "genres" and skips the rest, while writing always emits the single
 * "genres" key.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class TmdbGenresResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TmdbGenresResponse>() {
  /**
   * selectName returns 0 for "genres" and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("genres")

  private val listOfTmdbGenreAdapter: JsonAdapter<List<TmdbGenre>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TmdbGenre::class.java), emptySet(),
      "genres")

  public override fun toString(): String = "GeneratedJsonAdapter(TmdbGenresResponse)"

  public override fun fromJson(reader: JsonReader): TmdbGenresResponse {
    var genres: List<TmdbGenre>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null here throws, while a missing key falls back to an empty list
        // below.
        0 -> genres = listOfTmdbGenreAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
            "genres", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TmdbGenresResponse(
        genres = genres ?: emptyList(),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: TmdbGenresResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("genres")
    listOfTmdbGenreAdapter.toJson(writer, value_.genres)
    writer.endObject()
  }
}
