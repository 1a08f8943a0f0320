/*
 * Converts CloudMediaResolveResponse objects to and from JSON objects with twenty named fields.
 * fromJson matches each key against the options table and reads the value with the adapter for
 * that field's type. It records which fields were present by clearing bits in an int mask. If
 * every field was seen, it calls the primary constructor; otherwise it passes the values and the
 * mask to the Kotlin defaults constructor, so absent fields take the class's own defaults. toJson
 * writes all twenty fields back in the same order with the same adapters, and the reflectively
 * found constructor is cached in constructorRef.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "unused", "ArrayInDataClass", "RedundantVisibilityModifier")
public class CloudMediaResolveResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudMediaResolveResponse>() {
  /**
   * The position of each name here is the index selectName returns, and it must stay in step with
   * the when branches and the mask bit each branch clears; reordering one without the others would
   * store values in the wrong field or default the wrong parameter.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "title", "providerTitle",
      "tmdbTitle", "tmdbId", "imdbId", "type", "year", "rating", "overview", "overviewLanguage",
      "metadataLanguage", "poster", "backdrop", "genres", "cached", "pending", "source", "error",
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "title")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "tmdbId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "year")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "rating")

  /**
   * genres is read as a non-null list, so a JSON null for it is rejected in fromJson rather than
   * stored.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(MutableList::class.java, String::class.java),
      emptySet(), "genres")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "cached")

  @Volatile
  private var constructorRef: Constructor<CloudMediaResolveResponse>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("CloudMediaResolveResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): CloudMediaResolveResponse {
    // The false start value is only a placeholder: if "ok" is absent its mask bit stays set and
    // the constructor uses the class's own default instead.
    var ok: Boolean? = false
    var title: String? = null
    var providerTitle: String? = null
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
    // Bit i stands for the field at options index i; starting from -1 sets all bits, meaning
    // nothing has been read yet.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys not in options are skipped together with their values; a key that appears twice is
      // read again, and the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // ok and genres are non-null in the target, so an explicit JSON null for either throws
          // the exception built by Util.unexpectedNull, naming the field, while the other fields
          // accept null.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          // Clears bit 0; each later branch clears the bit at its own index, for example
          // 0xfffffffd clears bit 1 for title.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          providerTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          tmdbTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          tmdbId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          imdbId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          year = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          rating = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          overview = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          overviewLanguage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          metadataLanguage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          poster = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          backdrop = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          genres = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
              "genres", reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          cached = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          pending = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          source = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // The twenty fields use bits 0 to 19, so when all were present only the upper twelve bits
    // remain and the mask equals 0xfff00000. For example, a body with just ok and title leaves
    // mask0 at 0xfffffffc, which fails this test and takes the reflective path.
    return if (mask0 == 0xfff00000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      CloudMediaResolveResponse(
        ok = ok!!,
        title = title,
        providerTitle = providerTitle,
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
      // Reflectively invoke the synthetic defaults constructor marker constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: CloudMediaResolveResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaPrimitiveType,
          String::class.java,
          String::class.java,
          String::class.java,
          Long::class.javaObjectType,
          String::class.java,
          String::class.java,
          Int::class.javaObjectType,
          Double::class.javaObjectType,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          List::class.java,
          Boolean::class.javaObjectType,
          Boolean::class.javaObjectType,
          String::class.java,
          String::class.java,
          String::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Stores the found constructor so later calls reuse it instead of searching again.
          this.constructorRef = it
        }
      // Arguments follow the declared parameter order, and the trailing mask0 tells the Kotlin
      // defaults constructor which parameters to replace with their defaults (set bits). The final
      // null fills the marker slot, and values passed for defaulted parameters, such as ok's
      // placeholder false, are ignored.
      localConstructor.newInstance(
          ok,
          title,
          providerTitle,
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

  /**
   * Writes every field in options order whatever its value; nulls go to the writer, which by
   * Moshi's default drops a name with a null value unless serializeNulls is enabled.
   */
  override fun toJson(writer: JsonWriter, value_: CloudMediaResolveResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("providerTitle")
    nullableStringAdapter.toJson(writer, value_.providerTitle)
    writer.name("tmdbTitle")
    nullableStringAdapter.toJson(writer, value_.tmdbTitle)
    writer.name("tmdbId")
    nullableLongAdapter.toJson(writer, value_.tmdbId)
    writer.name("imdbId")
    nullableStringAdapter.toJson(writer, value_.imdbId)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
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
    // genres is typed as a non-null list, so every written object gets an array here, possibly
    // empty.
    listOfStringAdapter.toJson(writer, value_.genres)
    writer.name("cached")
    nullableBooleanAdapter.toJson(writer, value_.cached)
    writer.name("pending")
    nullableBooleanAdapter.toJson(writer, value_.pending)
    writer.name("source")
    nullableStringAdapter.toJson(writer, value_.source)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
