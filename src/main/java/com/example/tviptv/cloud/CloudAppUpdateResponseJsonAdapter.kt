/*
 * Converts CloudAppUpdateResponse to and from a JSON object with Moshi, mapping fourteen keys to
 * constructor parameters. Reading matches each key against a prebuilt options table and decodes
 * its value with one of four shared delegate adapters. It also records in a bit mask which keys
 * appeared. When every key appeared it calls the plain constructor; otherwise it calls the
 * default-argument constructor through reflection, passing the mask so absent fields get their
 * declared defaults. Writing emits all fourteen keys in a fixed order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CloudAppUpdateResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudAppUpdateResponse>() {
  /**
   * Key order here fixes the index that selectName returns, which must match the when branches in
   * fromJson and the bit each branch clears: index 2, currentVersionCode, clears bit 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "available",
      "currentVersionCode", "versionName", "versionCode", "sizeBytes", "sha256",
      "certificateSha256", "signatureSchemes", "downloadUrl", "notes", "publishedAt", "error",
      "message")

  /**
   * The trailing string only labels errors; this one adapter decodes both ok and available, just
   * as each adapter below serves every field of its type.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "currentVersionCode")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "versionName")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "signatureSchemes")

  /**
   * Holds the default-argument constructor after its first reflective lookup so later reads with
   * missing keys reuse it; volatile makes a stored value visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<CloudAppUpdateResponse>? = null

  /**
   * The capacity of 44 is exactly the length of the appended text.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("CloudAppUpdateResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): CloudAppUpdateResponse {
    // Locals start at the data class defaults, except signatureSchemes, which starts null; for a
    // key that never appears, the value passed here is replaced by the declared default on the
    // reflective path.
    var ok: Boolean? = false
    var available: Boolean? = false
    var currentVersionCode: Long? = 0L
    var versionName: String? = null
    var versionCode: Long? = 0L
    var sizeBytes: Long? = 0L
    var sha256: String? = null
    var certificateSha256: String? = null
    var signatureSchemes: List<String>? = null
    var downloadUrl: String? = null
    var notes: String? = null
    var publishedAt: Long? = 0L
    var error: String? = null
    var message: String? = null
    // All bits start set, and bit i is cleared when option i is read, so a set bit among the low
    // 14 marks an absent key.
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
          // A JSON null for a non-null field fails the read, naming the field, instead of falling
          // back to the default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          available = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("available",
              "available", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          currentVersionCode = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("currentVersionCode", "currentVersionCode", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // Nullable strings accept an explicit null, which still clears the bit; the result
          // equals the null default either way.
          versionName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          versionCode = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode",
              "versionCode", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          sizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sizeBytes",
              "sizeBytes", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          sha256 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          certificateSha256 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // An explicit null list is rejected like the primitive fields; only a missing key yields
          // emptyList.
          signatureSchemes = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("signatureSchemes", "signatureSchemes", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          downloadUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          notes = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          publishedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publishedAt",
              "publishedAt", reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffc000 is the starting mask with exactly the low 14 bits cleared, meaning every key
    // arrived, so each non-null assertion below holds a decoded value. A body with only ok and
    // available leaves 0xfffffffc and takes the else branch.
    if (mask0 == 0xffffc000.toInt()) {
      return CloudAppUpdateResponse(
        ok = ok!!,
        available = available!!,
        currentVersionCode = currentVersionCode!!,
        versionName = versionName,
        versionCode = versionCode!!,
        sizeBytes = sizeBytes!!,
        sha256 = sha256,
        certificateSha256 = certificateSha256,
        signatureSchemes = signatureSchemes as List<String>,
        downloadUrl = downloadUrl,
        notes = notes,
        publishedAt = publishedAt!!,
        error = error,
        message = message,
      )
    } else {
      // Looks up the constructor taking the fourteen fields plus an int mask and a marker
      // parameter, storing it in constructorRef so the lookup runs only while that field is null.
      val localConstructor: Constructor<CloudAppUpdateResponse> =
          this.constructorRef ?:
          CloudAppUpdateResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
          Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
          String::class.java, List::class.java, String::class.java, String::class.java,
          Long::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Each set bit in mask0 makes the constructor use that parameter's declared default instead
      // of the passed value, so an absent signatureSchemes becomes emptyList; the final null fills
      // the marker slot.
      return localConstructor.newInstance(
          ok,
          available,
          currentVersionCode,
          versionName,
          versionCode,
          sizeBytes,
          sha256,
          certificateSha256,
          signatureSchemes,
          downloadUrl,
          notes,
          publishedAt,
          error,
          message,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CloudAppUpdateResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options table; whether null strings appear as JSON
    // null depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("available")
    booleanAdapter.toJson(writer, value_.available)
    writer.name("currentVersionCode")
    longAdapter.toJson(writer, value_.currentVersionCode)
    writer.name("versionName")
    nullableStringAdapter.toJson(writer, value_.versionName)
    writer.name("versionCode")
    longAdapter.toJson(writer, value_.versionCode)
    writer.name("sizeBytes")
    longAdapter.toJson(writer, value_.sizeBytes)
    writer.name("sha256")
    nullableStringAdapter.toJson(writer, value_.sha256)
    writer.name("certificateSha256")
    nullableStringAdapter.toJson(writer, value_.certificateSha256)
    writer.name("signatureSchemes")
    listOfStringAdapter.toJson(writer, value_.signatureSchemes)
    writer.name("downloadUrl")
    nullableStringAdapter.toJson(writer, value_.downloadUrl)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value_.notes)
    writer.name("publishedAt")
    longAdapter.toJson(writer, value_.publishedAt)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
