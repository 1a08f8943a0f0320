/*
 * Maps EpgListing to and from JSON for seven keys. Text fields use Moshi's nullable String
 * adapter, and the two timestamps use the Long adapter registered for the FlexibleLong qualifier.
 * While reading, a bit mask records which keys appeared. If all seven appeared, the adapter calls
 * the normal constructor. Otherwise it calls, through reflection, the constructor Kotlin keeps for
 * default arguments, so that absent fields take their declared defaults.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class EpgListingJsonAdapter(moshi: Moshi) : JsonAdapter<EpgListing>() {
  /**
   * The index of each name here is also its bit in mask0. For example, stop is index 4, which is
   * bit 0x10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "description", "start",
      "end", "stop", "start_timestamp", "stop_timestamp")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  /**
   * The FlexibleLong qualifier makes Moshi look up the adapter registered for that annotation
   * rather than the plain Long adapter.
   */
  private val nullableLongAtFlexibleLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, setOf(FlexibleLong()),
      "startTimestamp")

  /**
   * Caches the reflective constructor after the first lookup. If two threads race, each may run
   * the lookup once, and either result is usable.
   */
  @Volatile
  private var constructorRef: Constructor<EpgListing>? = null

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("EpgListing").append(')') }

  public override fun fromJson(reader: JsonReader): EpgListing {
    var title: String? = null
    var description: String? = null
    var start: String? = null
    var end: String? = null
    var stop: String? = null
    var startTimestamp: Long? = null
    var stopTimestamp: Long? = null
    // Starts with all bits set. Each key that is read clears its bit, including keys whose JSON
    // value is null, so a set bit means "use the default".
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          start = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          end = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          stop = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          startTimestamp = nullableLongAtFlexibleLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          stopTimestamp = nullableLongAtFlexibleLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Seven cleared low bits leave 0xffffff80, meaning every key was present. Example: with only
    // title and start read, mask0 is -1 with bits 0x01 and 0x04 cleared, so it takes the
    // reflective path.
    if (mask0 == 0xffffff80.toInt()) {
      return EpgListing(
        title = title,
        description = description,
        start = start,
        end = end,
        stop = stop,
        startTimestamp = startTimestamp,
        stopTimestamp = stopTimestamp
      )
    } else {
      // The parameters match the seven fields, then the Int mask, then the marker type that Moshi
      // passes to select that constructor.
      val localConstructor: Constructor<EpgListing> = this.constructorRef ?:
          EpgListing::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Long::class.javaObjectType,
          Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The last argument is null for the marker parameter. The mask tells the constructor which
      // fields to replace with their defaults.
      return localConstructor.newInstance(
        title,
        description,
        start,
        end,
        stop,
        startTimestamp,
        stopTimestamp,
        mask0,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: EpgListing?) {
    if (value_ == null) {
      // As in the other adapters, writing a null listing throws and needs nullSafe() to be
      // allowed.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("start")
    nullableStringAdapter.toJson(writer, value_.start)
    writer.name("end")
    nullableStringAdapter.toJson(writer, value_.end)
    writer.name("stop")
    nullableStringAdapter.toJson(writer, value_.stop)
    writer.name("start_timestamp")
    nullableLongAtFlexibleLongAdapter.toJson(writer, value_.startTimestamp)
    writer.name("stop_timestamp")
    nullableLongAtFlexibleLongAdapter.toJson(writer, value_.stopTimestamp)
    writer.endObject()
  }
}
