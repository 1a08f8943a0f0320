/*
 * Reads and writes CloudDiscoveryBootstrapResponse as a JSON object with eight keys. The four
 * flags go through one Boolean adapter, manifest and rails through nested nullable adapters, and
 * error and message through one nullable String adapter. fromJson walks the object once, clears
 * one mask bit for each recognised key, and skips unknown keys. When all eight keys were seen it
 * calls the constructor directly; otherwise it passes the mask to a reflectively found constructor
 * so the class defaults fill the missing fields. toJson emits all eight keys in declaration order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudDiscoveryBootstrapResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudDiscoveryBootstrapResponse>() {
    /**
     * Positions 0 to 7 are the when branch indexes, and position n clears mask bit 1 shl n, so
     * reordering this list means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok", "cachedOnly", "batch", "defaultCatalog", "manifest", "rails", "error",
        "message",
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "ok")

    private val nullableCloudDiscoveryManifestResponseAdapter: JsonAdapter<CloudDiscoveryManifestResponse?> =
        moshi.adapter(CloudDiscoveryManifestResponse::class.java, emptySet(), "manifest")

    private val nullableCloudDiscoveryBootstrapRailsAdapter: JsonAdapter<CloudDiscoveryBootstrapRails?> =
        moshi.adapter(CloudDiscoveryBootstrapRails::class.java, emptySet(), "rails")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "error")

    /**
     * Filled the first time the reflective path runs and reused after that; volatile so the stored
     * reference is visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<CloudDiscoveryBootstrapResponse>? = null

    override fun toString(): String =
        buildString(53) {
            append("GeneratedJsonAdapter(").append("CloudDiscoveryBootstrapResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): CloudDiscoveryBootstrapResponse {
        // These false values are placeholders only. The direct path runs only when every flag was
        // read. On the reflective path, a flag whose bit is still set takes the class default, so
        // a missing cachedOnly becomes true, not false.
        var ok: Boolean? = false
        var cachedOnly: Boolean? = false
        var batch: Boolean? = false
        var defaultCatalog: Boolean? = false
        var manifest: CloudDiscoveryManifestResponse? = null
        var rails: CloudDiscoveryBootstrapRails? = null
        var error: String? = null
        var message: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // The four flags reject an explicit JSON null with an error. The four nullable
                    // fields below accept null, and it still clears their bit as a present key.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    cachedOnly = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cachedOnly", "cachedOnly", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    batch = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("batch", "batch", reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    defaultCatalog = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("defaultCatalog", "defaultCatalog", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    manifest = nullableCloudDiscoveryManifestResponseAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    rails = nullableCloudDiscoveryBootstrapRailsAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                -1 -> {
                    // Keys outside the options list are dropped together with their values,
                    // whatever type those values have.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -256 has all eight low bits cleared, meaning every key arrived. Example:
        // {"ok":true,"rails":{}} clears bits 0x1 and 0x20, which gives -34, so the reflective
        // branch runs.
        return if (mask0 == -256) {
            CloudDiscoveryBootstrapResponse(
                ok = ok!!,
                cachedOnly = cachedOnly!!,
                batch = batch!!,
                defaultCatalog = defaultCatalog!!,
                manifest = manifest,
                rails = rails,
                error = error,
                message = message,
            )
        } else {
            // Parameter types must follow the primary constructor's order, then the Int mask and
            // the marker type Kotlin adds for default arguments; a mismatch makes
            // getDeclaredConstructor throw NoSuchMethodException.
            val localConstructor: Constructor<CloudDiscoveryBootstrapResponse> =
                this.constructorRef ?:
            CloudDiscoveryBootstrapResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, CloudDiscoveryManifestResponse::class.java,
                CloudDiscoveryBootstrapRails::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // The boxed flag values are passed as they stand, and the trailing null fills the
            // marker parameter.
            localConstructor.newInstance(
                ok,
                cachedOnly,
                batch,
                defaultCatalog,
                manifest,
                rails,
                error,
                message,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: CloudDiscoveryBootstrapResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is named here even when its value is null; null values are handed to the
        // nullable adapters instead of being skipped at this level.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("cachedOnly")
        booleanAdapter.toJson(writer, value_.cachedOnly)
        writer.name("batch")
        booleanAdapter.toJson(writer, value_.batch)
        writer.name("defaultCatalog")
        booleanAdapter.toJson(writer, value_.defaultCatalog)
        writer.name("manifest")
        nullableCloudDiscoveryManifestResponseAdapter.toJson(writer, value_.manifest)
        writer.name("rails")
        nullableCloudDiscoveryBootstrapRailsAdapter.toJson(writer, value_.rails)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
