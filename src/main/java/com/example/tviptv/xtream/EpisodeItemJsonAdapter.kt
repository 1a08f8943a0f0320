/*
 * Reads and writes EpisodeItem as a JSON object with the keys title, season, episode_num, id and
 * container_extension, passing each value to a nullable String, Int or Long adapter obtained from
 * Moshi. fromJson collects the values into locals and uses mask0 to record whether
 * container_extension appeared. It then builds the item either through the plain constructor or
 * through a reflective mask-taking constructor that is cached in constructorRef. toJson writes all
 * five keys in a fixed order.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EpisodeItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EpisodeItem>() {
  /**
   * selectName returns the index of a key in this list, so the branches of the when in fromJson
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "season", "episode_num",
      "id", "container_extension")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "season")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "streamId")

  /**
   * The constructor is looked up once and then shared across threads; if two threads race, each
   * only repeats the same lookup and stores an equivalent result.
   */
  @Volatile
  private var constructorRef: Constructor<EpisodeItem>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("EpisodeItem").append(')') }

  override fun fromJson(reader: JsonReader): EpisodeItem {
    var title: String? = null
    var season: Int? = null
    var episodeNum: Int? = null
    var streamId: Long? = null
    var containerExtension: String? = null
    // Every bit starts set, meaning the constructor default is used; bit 4 is cleared only when
    // container_extension is read, so a missing key lets the default apply to the fifth parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> title = nullableStringAdapter.fromJson(reader)

        1 -> season = nullableIntAdapter.fromJson(reader)

        2 -> episodeNum = nullableIntAdapter.fromJson(reader)

        3 -> streamId = nullableLongAdapter.fromJson(reader)

        4 -> {
          containerExtension = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }

        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: when the key is present, -1 and -17 gives -17, which equals 0xffffffef, so the
    // plain constructor receives the value that was read.
    if (mask0 == 0xffffffef.toInt()) {
      return EpisodeItem(
          title,
          season,
          episodeNum,
          streamId,
          containerExtension
      )
    }
    // The trailing Int and marker parameters select Kotlin's defaults overload; that overload
    // takes mask0 and a null marker argument.
    val localConstructor: Constructor<EpisodeItem> = this.constructorRef ?:
        EpisodeItem::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaObjectType, Int::class.javaObjectType, Long::class.javaObjectType,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        title,
        season,
        episodeNum,
        streamId,
        containerExtension,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: EpisodeItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("season")
    nullableIntAdapter.toJson(writer, value_.season)
    writer.name("episode_num")
    nullableIntAdapter.toJson(writer, value_.episodeNum)
    writer.name("id")
    nullableLongAdapter.toJson(writer, value_.streamId)
    writer.name("container_extension")
    nullableStringAdapter.toJson(writer, value_.containerExtension)
    writer.endObject()
  }
}
