/*
 * Converts SeriesInfoResponse to and from a JSON object whose only read key is episodes. Its value
 * goes through one Moshi adapter for a map of string keys to EpisodeItem lists, and that adapter
 * uses Moshi's EpisodeItem adapter for each element. Any other key is skipped, and a missing key
 * leaves episodes null.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SeriesInfoResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SeriesInfoResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("episodes")

  private val nullableMapOfStringListOfEpisodeItemAdapter: JsonAdapter<Map<String,
      List<EpisodeItem>>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, Types.newParameterizedType(List::class.java, EpisodeItem::class.java)),
      emptySet(), "episodes")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SeriesInfoResponse").append(')') }

  override fun fromJson(reader: JsonReader): SeriesInfoResponse {
    var episodes: Map<String, List<EpisodeItem>>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> episodes = nullableMapOfStringListOfEpisodeItemAdapter.fromJson(reader)

        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SeriesInfoResponse(
        episodes = episodes
    )
  }

  override fun toJson(writer: JsonWriter, value_: SeriesInfoResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // A null episodes map is passed on as is; whether it appears as an explicit null depends on
    // the writer's serializeNulls setting.
    writer.name("episodes")
    nullableMapOfStringListOfEpisodeItemAdapter.toJson(writer, value_.episodes)
    writer.endObject()
  }
}
