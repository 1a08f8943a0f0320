/*
 * Converts CloudMediaResolveBatchResult to and from JSON objects with Moshi. fromJson reads the 22
 * known keys through per-type delegate adapters and records in a bit mask which keys appeared.
 * When every key appeared it calls the plain constructor; otherwise it calls the Kotlin defaults
 * constructor, found once by reflection and cached, so absent keys take their declared defaults.
 * toJson writes the same keys in the same order. The delegate adapters and the cached constructor
 * are the only state, and every call shares them.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CloudMediaResolveBatchResultJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudMediaResolveBatchResult>() {
  /**
   * Key order fixes the index that selectName returns, so each case in fromJson's when and each
   * mask bit depend on this order; inserting a name shifts every later case and bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("localId",
      "providerStreamId", "providerTitle", "ok", "title", "tmdbTitle", "tmdbId", "imdbId", "type",
      "year", "rating", "overview", "overviewLanguage", "metadataLanguage", "poster", "backdrop",
      "genres", "cached", "pending", "source", "error", "message")

  /**
   * One String? adapter serves every string field; the trailing name only labels it, so it is
   * reused for keys other than localId.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "localId")

  /**
   * Non-null Boolean adapter for ok, so a JSON null there makes fromJson throw instead of storing
   * null.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "tmdbId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "year")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "rating")

  /**
   * List<String> adapter for genres; as with ok, an explicit JSON null is rejected.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "genres")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "cached")

  /**
   * Holds the defaults constructor once it has been looked up; volatile so a lookup made on one
   * thread is seen by others, while concurrent first calls may each look it up and store the same
   * constructor.
   */
  @Volatile
  private var constructorRef: Constructor<CloudMediaResolveBatchResult>? = null

  /**
   * Fixed label for debugging; 50 is only the builder's initial capacity.
   */
  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("CloudMediaResolveBatchResult").append(')') }

  override fun fromJson(reader: JsonReader): CloudMediaResolveBatchResult {
    var localId: String? = null
    var providerStreamId: String? = null
    var providerTitle: String? = null
    var ok: Boolean? = false
    var title: String? = null
    var tmdbTitle: String? = null
    var tmdbId: Long? = null
    var imdbId: String? = null
    var type: String? = null
    var year: Int? = null
    var rating: Double? = null
    var overview: String? = null
    var overviewLanguage: String? = null
    var metadataLanguage: String? = null
    var poster: String? = null
    var backdrop: String? = null
    var genres: List<String>? = null
    var cached: Boolean? = null
    var pending: Boolean? = null
    var source: String? = null
    var error: String? = null
    var message: String? = null
    // Starts with all 32 bits set; reading the key at option index n clears bit n, so a bit still
    // set means that key was absent. A key present with a JSON null still clears its bit, so null
    // is passed rather than the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Index -1 means an unknown key; its name and value are both discarded, so extra fields
          // in the input are ignored.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          localId = nullableStringAdapter.fromJson(reader)
          // Example: -1 and 0xfffffffe leaves 0xfffffffe, with only bit 0 cleared; a repeated key
          // overwrites the variable and clears the same bit again.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          providerStreamId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          providerTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // An explicit null for ok raises a JsonDataException naming the key and path; an absent
          // ok leaves bit 3 set, so the default applies.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          tmdbTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          tmdbId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          imdbId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          year = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          rating = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          overview = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          overviewLanguage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          metadataLanguage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          poster = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          backdrop = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          // Same rule as ok: a null list is an error, while a missing list falls to the default.
          genres = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
              "genres", reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          cached = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          pending = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          source = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffefffff.toInt()
        }
        21 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffdfffff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffc00000 has exactly the low 22 bits clear, meaning all 22 keys were seen; every argument
    // is then known, so the plain constructor runs without reflection, and ok and genres are
    // non-null because their reads throw on null.
    if (mask0 == 0xffc00000.toInt()) {
      return CloudMediaResolveBatchResult(
        localId = localId,
        providerStreamId = providerStreamId,
        providerTitle = providerTitle,
        ok = ok!!,
        title = title,
        tmdbTitle = tmdbTitle,
        tmdbId = tmdbId,
        imdbId = imdbId,
        type = type,
        year = year,
        rating = rating,
        overview = overview,
        overviewLanguage = overviewLanguage,
        metadataLanguage = metadataLanguage,
        poster = poster,
        backdrop = backdrop,
        genres = genres!!,
        cached = cached,
        pending = pending,
        source = source,
        error = error,
        message = message
      )
    } else {
      @Suppress("DEPRECATION")
      var constructorRef = this.constructorRef
      // Reflection runs only while no constructor is cached; later objects with missing keys reuse
      // the cached one.
      if (constructorRef == null) {
        // The parameter types mirror the 22 properties, with ok as a primitive boolean, followed
        // by the Int mask and the marker type that the Kotlin defaults constructor takes; if the
        // properties change and this list does not, the lookup throws NoSuchMethodException.
        constructorRef =
            CloudMediaResolveBatchResult::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            String::class.java, String::class.java, Long::class.javaObjectType, String::class.java,
            String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, List::class.java, Boolean::class.javaObjectType,
            Boolean::class.javaObjectType, String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = constructorRef
      }
      // The mask makes each parameter whose bit is still set take its declared default, and null
      // fills the marker slot. Example: JSON holding only localId and ok clears bits 0 and 3,
      // giving mask 0xfffffff6, so the other 20 parameters are left to their defaults.
      return constructorRef.newInstance(
          localId,
          providerStreamId,
          providerTitle,
          ok,
          title,
          tmdbTitle,
          tmdbId,
          imdbId,
          type,
          year,
          rating,
          overview,
          overviewLanguage,
          metadataLanguage,
          poster,
          backdrop,
          genres,
          cached,
          pending,
          source,
          error,
          message,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: CloudMediaResolveBatchResult?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all 22 keys in options order; null values go through the nullable adapters, so
    // whether a key with a null value appears depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("localId")
    nullableStringAdapter.toJson(writer, value.localId)
    writer.name("providerStreamId")
    nullableStringAdapter.toJson(writer, value.providerStreamId)
    writer.name("providerTitle")
    nullableStringAdapter.toJson(writer, value.providerTitle)
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.name("tmdbTitle")
    nullableStringAdapter.toJson(writer, value.tmdbTitle)
    writer.name("tmdbId")
    nullableLongAdapter.toJson(writer, value.tmdbId)
    writer.name("imdbId")
    nullableStringAdapter.toJson(writer, value.imdbId)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value.type)
    writer.name("year")
    nullableIntAdapter.toJson(writer, value.year)
    writer.name("rating")
    nullableDoubleAdapter.toJson(writer, value.rating)
    writer.name("overview")
    nullableStringAdapter.toJson(writer, value.overview)
    writer.name("overviewLanguage")
    nullableStringAdapter.toJson(writer, value.overviewLanguage)
    writer.name("metadataLanguage")
    nullableStringAdapter.toJson(writer, value.metadataLanguage)
    writer.name("poster")
    nullableStringAdapter.toJson(writer, value.poster)
    writer.name("backdrop")
    nullableStringAdapter.toJson(writer, value.backdrop)
    writer.name("genres")
    listOfStringAdapter.toJson(writer, value.genres)
    writer.name("cached")
    nullableBooleanAdapter.toJson(writer, value.cached)
    writer.name("pending")
    nullableBooleanAdapter.toJson(writer, value.pending)
    writer.name("source")
    nullableStringAdapter.toJson(writer, value.source)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
