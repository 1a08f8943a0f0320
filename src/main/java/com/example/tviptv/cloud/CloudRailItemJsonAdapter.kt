/*
 * Converts JSON objects to CloudRailItem and back with Moshi, matching each of 18 property names
 * by its position in one shared options table. While reading, a bit mask records which properties
 * appeared. When all of them did, the data class constructor is called directly. Otherwise the
 * Kotlin default-argument constructor is looked up by reflection, cached, and called with the mask
 * so that absent properties take their declared defaults. Writing emits every property under its
 * own name in a fixed order, with values going through adapters built once from the supplied Moshi
 * instance.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudRailItemJsonAdapter (
  moshi: Moshi,
) : JsonAdapter<CloudRailItem>() {
  /**
   * The order of these names is the contract with fromJson. selectName returns the index of a
   * match, so index 0 is railKey and 17 is containerExtension, and each index also picks the mask
   * bit cleared for that property. Inserting a name shifts every later branch and bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("railKey", "position", "tmdbId",
      "imdbId", "title", "originalTitle", "providerTitle", "catalogTitle", "year", "rating",
      "overview", "overviewLanguage", "metadataLanguage", "poster", "backdrop", "genres",
      "containerExt", "containerExtension")

  /**
   * One instance serves every String? property, and a JSON null is read as null rather than
   * rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "railKey")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "position")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "tmdbId")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "rating")

  /**
   * Unlike the scalar adapters this one is non-nullable in type, so fromJson turns a JSON null for
   * genres into an unexpectedNull error.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "genres")

  /**
   * Caches the reflective default-argument constructor, filled on the first read that lacks some
   * property; volatile so a reference written by one thread is visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<CloudRailItem>? = null

  override fun toString(): String = "GeneratedJsonAdapter(CloudRailItem)"

  override fun fromJson(reader: JsonReader): CloudRailItem {
    var railKey: String? = null
    var position: Int? = null
    var tmdbId: Long? = null
    var imdbId: String? = null
    var title: String? = null
    var originalTitle: String? = null
    var providerTitle: String? = null
    var catalogTitle: String? = null
    var year: Int? = null
    var rating: Double? = null
    var overview: String? = null
    var overviewLanguage: String? = null
    var metadataLanguage: String? = null
    var poster: String? = null
    var backdrop: String? = null
    var genres: List<String>? = null
    var containerExt: String? = null
    var containerExtension: String? = null
    // Bit i stays set until option i is read. Starting at -1 sets all 32 bits, but only the low 18
    // stand for properties, so a fully populated object leaves 0xfffc0000.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Extra keys are tolerated; the value is skipped whole, including any nested object or
          // array.
          reader.skipValue()
        }
        0 -> {
          railKey = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null overrides the
          // property's default while a missing key keeps it. A repeated key overwrites the earlier
          // value and clears the same bit again.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          position = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          tmdbId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          imdbId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          originalTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          providerTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          catalogTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          year = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          rating = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          overview = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          overviewLanguage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          metadataLanguage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          poster = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          backdrop = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          // genres is the one property that rejects null. Its bit is cleared only after a non-null
          // list, which is what makes the later cast to List<String> hold.
          genres = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
              "genres", reader)

          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          containerExt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          containerExtension = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
      }
    }
    reader.endObject()
    // Example: JSON with only railKey and genres clears bits 0 and 15, giving 0xffff7ffe. That is
    // not equal, so the else branch runs and the other sixteen properties take their defaults.
    if (mask0 == 0xfffc0000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return CloudRailItem(
        railKey = railKey,
        position = position,
        tmdbId = tmdbId,
        imdbId = imdbId,
        title = title,
        originalTitle = originalTitle,
        providerTitle = providerTitle,
        catalogTitle = catalogTitle,
        year = year,
        rating = rating,
        overview = overview,
        overviewLanguage = overviewLanguage,
        metadataLanguage = metadataLanguage,
        poster = poster,
        backdrop = backdrop,
        genres = genres as List<String>,
        containerExt = containerExt,
        containerExtension = containerExtension
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<CloudRailItem> = this.constructorRef ?:
          CloudRailItem::class.java.getDeclaredConstructor(String::class.java, Int::class.javaObjectType,
          Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
          String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
          List::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Stored so later reads with missing keys skip the lookup above. Its parameter types
          // must list CloudRailItem's 18 constructor parameters in order, followed by the Int mask
          // and the marker class, or getDeclaredConstructor throws.
          this.constructorRef = it
        }
      // Arguments follow the same order. For each set bit in mask0, the constructor ignores the
      // passed value (null here) and applies that parameter's default, and the trailing marker
      // argument is always null.
      return localConstructor.newInstance(
          railKey,
          position,
          tmdbId,
          imdbId,
          title,
          originalTitle,
          providerTitle,
          catalogTitle,
          year,
          rating,
          overview,
          overviewLanguage,
          metadataLanguage,
          poster,
          backdrop,
          genres,
          containerExt,
          containerExtension,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: CloudRailItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, including null ones; whether a null actually appears depends on
    // the writer's serializeNulls setting. The names match the options table, so this output reads
    // back through fromJson.
    writer.beginObject()
    writer.name("railKey")
    nullableStringAdapter.toJson(writer, value_.railKey)
    writer.name("position")
    nullableIntAdapter.toJson(writer, value_.position)
    writer.name("tmdbId")
    nullableLongAdapter.toJson(writer, value_.tmdbId)
    writer.name("imdbId")
    nullableStringAdapter.toJson(writer, value_.imdbId)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("originalTitle")
    nullableStringAdapter.toJson(writer, value_.originalTitle)
    writer.name("providerTitle")
    nullableStringAdapter.toJson(writer, value_.providerTitle)
    writer.name("catalogTitle")
    nullableStringAdapter.toJson(writer, value_.catalogTitle)
    writer.name("year")
    nullableIntAdapter.toJson(writer, value_.year)
    writer.name("rating")
    nullableDoubleAdapter.toJson(writer, value_.rating)
    writer.name("overview")
    nullableStringAdapter.toJson(writer, value_.overview)
    writer.name("overviewLanguage")
    nullableStringAdapter.toJson(writer, value_.overviewLanguage)
    writer.name("metadataLanguage")
    nullableStringAdapter.toJson(writer, value_.metadataLanguage)
    writer.name("poster")
    nullableStringAdapter.toJson(writer, value_.poster)
    writer.name("backdrop")
    nullableStringAdapter.toJson(writer, value_.backdrop)
    writer.name("genres")
    listOfStringAdapter.toJson(writer, value_.genres)
    writer.name("containerExt")
    nullableStringAdapter.toJson(writer, value_.containerExt)
    writer.name("containerExtension")
    nullableStringAdapter.toJson(writer, value_.containerExtension)
    writer.endObject()
  }
}
