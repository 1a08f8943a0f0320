/*
 * Reads and writes CloudDiscoveryManifestResponse as a JSON object with Moshi. Reading walks the
 * keys once, passes each known key to the adapter for its type, and records in a bit mask which of
 * the eleven properties appeared. If all of them appeared, it calls the primary constructor
 * directly; otherwise it calls the Kotlin default-arguments constructor through reflection,
 * passing the mask so absent properties get the class defaults. The nested adapters are fetched
 * from Moshi once and reused on every call.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CloudDiscoveryManifestResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CloudDiscoveryManifestResponse>() {
  /**
   * The position of each name here is both its case number in fromJson and the bit it clears in
   * mask0, so reordering it means changing both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "mode", "version", "movieVersion", "seriesVersion", "updatedAt", "rails", "serverDoesNotRebuildOnRead", "providerCredentialsOnServer", "error", "message")

  /**
   * Shared by the three Boolean properties; it returns null for a JSON null, which fromJson turns
   * into an error.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  /**
   * Shared by the five nullable String properties, so a JSON null is accepted for any of them.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "mode")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "updatedAt")

  private val nullableCloudDiscoveryRailsInfoAdapter: JsonAdapter<CloudDiscoveryRailsInfo?> =
      moshi.adapter(CloudDiscoveryRailsInfo::class.java, emptySet(), "rails")

  /**
   * The reflective default-arguments constructor, looked up on the first read that lacks a
   * property and reused after that; concurrent first reads may each look it up, and whichever is
   * stored works.
   */
  @Volatile
  private var constructorRef: Constructor<CloudDiscoveryManifestResponse>? = null

  override fun fromJson(reader: JsonReader): CloudDiscoveryManifestResponse = with(reader) {
    var ok: Boolean? = false
    var mode: String? = null
    var version: String? = null
    var movieVersion: String? = null
    var seriesVersion: String? = null
    var updatedAt: Long? = 0L
    var rails: CloudDiscoveryRailsInfo? = null
    // These starting values count only when their key is present; an absent key leaves its bit
    // set, so the constructor ignores the value passed and uses the class default, which for
    // serverDoesNotRebuildOnRead is true.
    var serverDoesNotRebuildOnRead: Boolean? = false
    var providerCredentialsOnServer: Boolean? = false
    var error: String? = null
    var message: String? = null
    // Each property read from JSON clears its bit; bits still set select constructor defaults.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      // selectName returns the index into options, or -1 for a name not listed there.
      when (selectName(options)) {
        0 -> {
          // A JSON null for a non-nullable property throws instead of falling back to the default.
          ok = booleanAdapter.fromJson(this) ?: throw Util.unexpectedNull("ok", "ok", this)
          // Clears bit 0, and case n clears bit n (case 5 uses 0xffffffdf, which clears bit 5); a
          // repeated key overwrites the earlier value and clears the same bit again.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          mode = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          version = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          movieVersion = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          seriesVersion = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          updatedAt = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", this)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          rails = nullableCloudDiscoveryRailsInfoAdapter.fromJson(this)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          serverDoesNotRebuildOnRead = booleanAdapter.fromJson(this) ?: throw Util.unexpectedNull("serverDoesNotRebuildOnRead", "serverDoesNotRebuildOnRead", this)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          providerCredentialsOnServer = booleanAdapter.fromJson(this) ?: throw Util.unexpectedNull("providerCredentialsOnServer", "providerCredentialsOnServer", this)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          error = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          message = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        -1 -> {
          // An unknown key is skipped along with its whole value, including any nested objects.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // 0xfffff800 has exactly the low eleven bits clear, meaning every property was present, so no
    // reflection is needed; an object holding only ok and mode leaves mask0 at 0xfffffffc and
    // takes the other branch.
    if (mask0 == 0xfffff800.toInt()) {
      CloudDiscoveryManifestResponse(
ok = ok!!,
mode = mode,
version = version,
movieVersion = movieVersion,
seriesVersion = seriesVersion,
updatedAt = updatedAt!!,
rails = rails,
serverDoesNotRebuildOnRead = serverDoesNotRebuildOnRead!!,
providerCredentialsOnServer = providerCredentialsOnServer!!,
error = error,
message = message)
    } else {
      val localConstructor = this@CloudDiscoveryManifestResponseJsonAdapter.constructorRef
            ?: CloudDiscoveryManifestResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Long::class.javaPrimitiveType, CloudDiscoveryRailsInfo::class.java,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this@CloudDiscoveryManifestResponseJsonAdapter.constructorRef = it }
      // The trailing mask and null fill the two extra parameters of the default-arguments
      // constructor, and each set bit makes it use that parameter's default.
      localConstructor.newInstance(ok, mode,
          version, movieVersion, seriesVersion, updatedAt, rails, serverDoesNotRebuildOnRead,
          providerCredentialsOnServer, error, message, mask0, null)
    }
  }

  /**
   * Null is rejected here; callers that need null values wrap the adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: CloudDiscoveryManifestResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    with(writer) {
      // Writes all eleven properties in declaration order and passes null properties to the writer
      // as JSON null.
      beginObject()
      name("ok")
      booleanAdapter.toJson(this, value_.ok)
      name("mode")
      nullableStringAdapter.toJson(this, value_.mode)
      name("version")
      nullableStringAdapter.toJson(this, value_.version)
      name("movieVersion")
      nullableStringAdapter.toJson(this, value_.movieVersion)
      name("seriesVersion")
      nullableStringAdapter.toJson(this, value_.seriesVersion)
      name("updatedAt")
      longAdapter.toJson(this, value_.updatedAt)
      name("rails")
      nullableCloudDiscoveryRailsInfoAdapter.toJson(this, value_.rails)
      name("serverDoesNotRebuildOnRead")
      booleanAdapter.toJson(this, value_.serverDoesNotRebuildOnRead)
      name("providerCredentialsOnServer")
      booleanAdapter.toJson(this, value_.providerCredentialsOnServer)
      name("error")
      nullableStringAdapter.toJson(this, value_.error)
      name("message")
      nullableStringAdapter.toJson(this, value_.message)
      endObject()
    }
  }

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("CloudDiscoveryManifestResponse").append(')')
    }
}
