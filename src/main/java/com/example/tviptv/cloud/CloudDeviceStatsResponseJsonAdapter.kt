/*
 * Converts CloudDeviceStatsResponse to and from a seven-key JSON object using Moshi's streaming
 * API. fromJson decodes keys in any order through shared boolean, int, long and nullable-string
 * adapters, clearing one bit of mask0 per parameter seen. When every key appeared it calls the
 * primary constructor. Otherwise a cached reflective defaults constructor fills the gaps from the
 * class's own defaults.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [CloudDeviceStatsResponse].
 */
public class CloudDeviceStatsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudDeviceStatsResponse>() {
  /**
   * A name's position here is the selectName result handled by the matching when branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "onlineUsers",
      "installedDevices", "onlineWindowSeconds", "generatedAt", "error", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  /**
   * Shared by the three Int properties.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "onlineUsers")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "generatedAt")

  /**
   * Nullable: a JSON null for error or message is kept as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * Looked up on the first partial object and reused afterwards; volatile publishes it across
   * threads.
   */
  @Volatile
  private var constructorRef: Constructor<CloudDeviceStatsResponse>? = null

  /**
   * 46 is 21 for "GeneratedJsonAdapter(" plus 24 for the class name plus 1 for ")".
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("CloudDeviceStatsResponse").append(')') }

  override fun fromJson(reader: JsonReader): CloudDeviceStatsResponse {
    // These are placeholders: for an absent key the bit stays set and the constructor ignores the
    // placeholder, so onlineWindowSeconds becomes 120, not 0.
    var ok: Boolean = false
    var onlineUsers: Int = 0
    var installedDevices: Int = 0
    var onlineWindowSeconds: Int = 0
    var generatedAt: Long = 0L
    var error: String? = null
    var message: String? = null
    // Bit i stands for the i-th constructor parameter, in options order.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for a primitive throws rather than falling back to the default.
          ok = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          onlineUsers = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("onlineUsers", "onlineUsers", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          installedDevices = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("installedDevices", "installedDevices", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          onlineWindowSeconds = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("onlineWindowSeconds", "onlineWindowSeconds", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          generatedAt = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("generatedAt", "generatedAt", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // An explicit null still clears the bit, so it counts as present.
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 means the low seven bits are cleared, so all seven keys were read. Example:
    // {"ok":true,"onlineUsers":3} gives 0xfffffffc, and the reflective path supplies the other
    // five defaults.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return CloudDeviceStatsResponse(
          ok = ok,
          onlineUsers = onlineUsers,
          installedDevices = installedDevices,
          onlineWindowSeconds = onlineWindowSeconds,
          generatedAt = generatedAt,
          error = error,
          message = message
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (named parameters)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<CloudDeviceStatsResponse> =
          this.constructorRef ?: CloudDeviceStatsResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // mask0 tells the constructor which arguments to replace with defaults; the final null fills
      // the marker slot.
      return localConstructor.newInstance(
          ok,
          onlineUsers,
          installedDevices,
          onlineWindowSeconds,
          generatedAt,
          error,
          message,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all seven keys in parameter order, nulls included.
   */
  override fun toJson(writer: JsonWriter, value_: CloudDeviceStatsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("onlineUsers")
    intAdapter.toJson(writer, value_.onlineUsers)
    writer.name("installedDevices")
    intAdapter.toJson(writer, value_.installedDevices)
    writer.name("onlineWindowSeconds")
    intAdapter.toJson(writer, value_.onlineWindowSeconds)
    writer.name("generatedAt")
    longAdapter.toJson(writer, value_.generatedAt)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
