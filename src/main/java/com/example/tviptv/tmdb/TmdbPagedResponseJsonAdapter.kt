/*
 * Converts TmdbPagedResponse to and from JSON with Moshi, using a nullable Int adapter for page
 * and total_pages and a List<TmdbResult> adapter for results. fromJson collects the known keys
 * into locals, skips unknown ones and then builds the response, while toJson writes all three keys
 * in a fixed order.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class TmdbPagedResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TmdbPagedResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("page", "total_pages", "results")

  /**
   * The boxed Int type lets a JSON null decode to a Kotlin null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "page")

  private val listOfTmdbResultAdapter: JsonAdapter<List<TmdbResult>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TmdbResult::class.java), emptySet(),
      "results")

  public override fun toString(): String = "GeneratedJsonAdapter(TmdbPagedResponse)"

  public override fun fromJson(reader: JsonReader): TmdbPagedResponse {
    var page: Int? = null
    var totalPages: Int? = null
    var results: List<TmdbResult>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> page = nullableIntAdapter.fromJson(reader)
        1 -> totalPages = nullableIntAdapter.fromJson(reader)
        // An explicit null for results throws a JsonDataException naming the path; only a missing
        // key yields an empty list.
        2 -> results = listOfTmdbResultAdapter.fromJson(reader) ?: throw Util.unexpectedNull("results",
            "results", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // page and totalPages stay null when their keys are absent, so {"results":[]} gives a null
    // page, a null totalPages and empty results.
    return TmdbPagedResponse(
        page = page,
        totalPages = totalPages,
        results = results ?: emptyList(),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: TmdbPagedResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("page")
    nullableIntAdapter.toJson(writer, value_.page)
    writer.name("total_pages")
    nullableIntAdapter.toJson(writer, value_.totalPages)
    writer.name("results")
    listOfTmdbResultAdapter.toJson(writer, value_.results)
    writer.endObject()
  }
}
