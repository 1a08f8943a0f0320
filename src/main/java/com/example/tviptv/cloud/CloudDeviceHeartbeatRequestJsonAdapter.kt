/*
 * Converts CloudDeviceHeartbeatRequest to and from a four-key JSON object using Moshi's streaming
 * reader and writer. fromJson matches keys against a fixed option list and decodes values with
 * shared String and Long adapters. It also records in mask0 whether platform, the only parameter
 * with a default, was present. If it was, the primary constructor runs directly; otherwise a
 * cached reflective constructor lets Kotlin supply the default.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [CloudDeviceHeartbeatRequest].
 */
public class CloudDeviceHeartbeatRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudDeviceHeartbeatRequest>() {
  /**
   * Each name's index is the branch number selectName returns below, so this order and the when
   * branches must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("installationId",
      "appVersionCode", "appVersionName", "platform")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "installationId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "appVersionCode")

  /**
   * Holds the reflective defaults constructor, looked up on first need and reused; volatile makes
   * the stored reference visible across threads.
   */
  @Volatile
  private var constructorRef: Constructor<CloudDeviceHeartbeatRequest>? = null

  /**
   * 49 is the exact output length: 21 for "GeneratedJsonAdapter(", 27 for the class name and 1 for
   * ")".
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("CloudDeviceHeartbeatRequest").append(')') }

  override fun fromJson(reader: JsonReader): CloudDeviceHeartbeatRequest {
    var installationId: String? = null
    var appVersionCode: Long? = null
    var appVersionName: String? = null
    var platform: String? = null
    // All bits start set; bit 3 stands for platform and is cleared once platform is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null fails here with unexpectedNull, while an absent key fails later
        // with missingProperty.
        0 -> installationId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("installationId", "installationId", reader)

        1 -> appVersionCode = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("appVersionCode", "appVersionCode", reader)

        2 -> appVersionName = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("appVersionName", "appVersionName", reader)

        3 -> {
          platform = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("platform", "platform", reader)
          // platform has a default value
          mask0 = mask0 and 0xfffffff7.toInt() }
      }
    }
    reader.endObject()
    // Example: a body without "platform" leaves mask0 at -1, so the else branch runs and the
    // constructor supplies platform's default; with the key present, mask0 is 0xfffffff7 and the
    // direct call runs.
    if (mask0 == 0xfffffff7.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return CloudDeviceHeartbeatRequest(
        installationId = installationId ?: throw Util.missingProperty("installationId",
            "installationId", reader),
        appVersionCode = appVersionCode ?: throw Util.missingProperty("appVersionCode",
            "appVersionCode", reader),
        appVersionName = appVersionName ?: throw Util.missingProperty("appVersionName",
            "appVersionName", reader),
        platform = platform!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (named parameters)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<CloudDeviceHeartbeatRequest> =
          this.constructorRef ?: CloudDeviceHeartbeatRequest::class.java.getDeclaredConstructor(
          String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the synthetic constructor which defaults to apply, and the final null fills
      // its marker slot.
      return localConstructor.newInstance(
          installationId ?: throw Util.missingProperty("installationId", "installationId", reader),
          appVersionCode ?: throw Util.missingProperty("appVersionCode", "appVersionCode", reader),
          appVersionName ?: throw Util.missingProperty("appVersionName", "appVersionName", reader),
          platform,
          mask0,
          /*DefaultConstructorMarker*/null)
    }
  }

  /**
   * Writes platform too, so this output decodes through the direct constructor.
   */
  override fun toJson(writer: JsonWriter, value_: CloudDeviceHeartbeatRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("installationId")
    stringAdapter.toJson(writer, value_.installationId)
    writer.name("appVersionCode")
    longAdapter.toJson(writer, value_.appVersionCode)
    writer.name("appVersionName")
    stringAdapter.toJson(writer, value_.appVersionName)
    writer.name("platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.endObject()
  }
}
