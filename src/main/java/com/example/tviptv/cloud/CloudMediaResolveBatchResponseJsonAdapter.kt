/*
 * Converts CloudMediaResolveBatchResponse to and from JSON with Moshi, passing each property to a
 * per-type adapter built once in the constructor. Reading matches each name against a fixed option
 * table, stores the value in a local and clears that property's bit in a mask. If every property
 * was seen, the primary constructor is called directly; otherwise the mask goes to the reflective
 * defaults constructor, which is looked up once and cached.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudMediaResolveBatchResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudMediaResolveBatchResponse>() {
  /**
   * selectName returns indices 0–6 in this order, and the when branches and mask bits below depend
   * on it, so a reorder needs matching changes there.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "received", "resolved",
      "failed", "items", "error", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "received")

  private val listOfCloudMediaResolveBatchResultAdapter:
      JsonAdapter<List<CloudMediaResolveBatchResult>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CloudMediaResolveBatchResult::class.java), emptySet(), "items")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * Filled on the first call that needs defaults; volatile so other threads see the stored
   * reference, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<CloudMediaResolveBatchResponse>? = null

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("CloudMediaResolveBatchResponse").append(')') }

  override fun fromJson(reader: JsonReader): CloudMediaResolveBatchResponse {
    // These starting values are placeholders: while a property's bit stays set, the defaults
    // constructor ignores the passed value and applies the declared default.
    var ok: Boolean? = false
    var received: Int? = 0
    var resolved: Int? = 0
    var failed: Int? = 0
    var items: List<CloudMediaResolveBatchResult>? = null
    var error: String? = null
    var message: String? = null
    // All bits start set and option n clears bit n, so reading only ok and items leaves
    // 0xffffffee.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown names are skipped together with their whole value, so extra fields in the
          // reply do not fail parsing.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for a non-null property throws here rather than falling back to
          // its default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          received = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("received", "received",
              reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          resolved = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("resolved", "resolved",
              reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          failed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("failed", "failed",
              reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          items = listOfCloudMediaResolveBatchResultAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("items", "items", reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          // A JSON null for error is accepted and still clears the bit, which yields the same null
          // as the default.
          error = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has all seven low bits cleared, one for each property.
    if (mask == 0xffffff80.toInt()) {
      // Every property was present in the JSON, so no defaults are needed.
      return CloudMediaResolveBatchResponse(
          ok = ok!!,
          received = received!!,
          resolved = resolved!!,
          failed = failed!!,
          items = items!!,
          error = error,
          message = message,
      )
    }
    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<CloudMediaResolveBatchResponse> = this.constructorRef ?:
        CloudMediaResolveBatchResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, List::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The mask tells the defaults constructor which arguments to replace. With 0xffffffee,
    // received, resolved, failed, error and message become 0, 0, 0, null and null, while ok and
    // items keep the parsed values. The trailing null fills the marker parameter.
    return localConstructor.newInstance(
        ok,
        received,
        resolved,
        failed,
        items,
        error,
        message,
        mask,
        null,
    )
  }

  /**
   * Writes all seven names in option-table order and rejects a null value, so callers that must
   * write null have to wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: CloudMediaResolveBatchResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("received")
    intAdapter.toJson(writer, value_.received)
    writer.name("resolved")
    intAdapter.toJson(writer, value_.resolved)
    writer.name("failed")
    intAdapter.toJson(writer, value_.failed)
    writer.name("items")
    listOfCloudMediaResolveBatchResultAdapter.toJson(writer, value_.items)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
