/*
 * Converts a JSON object with "movie" and "series" arrays to and from
 * CloudDiscoveryBootstrapRails, using one shared list adapter for both keys. fromJson records in a
 * bit mask which keys arrived. It calls the plain constructor when both did, and otherwise a
 * cached reflective constructor that also takes the mask. toJson always writes both keys in a
 * fixed order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudDiscoveryBootstrapRailsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudDiscoveryBootstrapRails>() {
    /**
     * Index order here must match the when branches in fromJson and the bit each branch clears:
     * movie is index 0 and clears bit value 1, series is index 1 and clears bit value 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("movie", "series")

    private val listOfCloudDiscoveryRailBundleAdapter: JsonAdapter<List<CloudDiscoveryRailBundle>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, CloudDiscoveryRailBundle::class.java),
            emptySet(),
            "movie",
        )

    /**
     * Set after the first reflective lookup and reused after that; volatile so a reference stored
     * by one thread is seen by others, though two threads racing on the first call may both do the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CloudDiscoveryBootstrapRails>? = null

    override fun toString(): String =
        buildString(50) {
            append("GeneratedJsonAdapter(").append("CloudDiscoveryBootstrapRails").append(')')
        }

    override fun fromJson(reader: JsonReader): CloudDiscoveryBootstrapRails {
        var movie: List<CloudDiscoveryRailBundle>? = null
        var series: List<CloudDiscoveryRailBundle>? = null
        // All bits start set, and each key found clears its bit, so an absent key leaves its bit
        // set. An explicit JSON null for either key throws rather than counting as absent, and a
        // repeated key overwrites the earlier value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    movie = listOfCloudDiscoveryRailBundleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("movie", "movie", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    series = listOfCloudDiscoveryRailBundleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("series", "series", reader)
                    mask0 = mask0 and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 means bits 1 and 2 are both cleared. Example: if only "movie" is present, the mask is
        // -1 and ~1 = -2, so the else branch runs with mask -2, which marks series as not
        // supplied.
        return if (mask0 == -4) {
            @Suppress("UNCHECKED_CAST")
            CloudDiscoveryBootstrapRails(
                movie = movie as List<CloudDiscoveryRailBundle>,
                series = series as List<CloudDiscoveryRailBundle>,
            )
        } else {
            // The trailing Int mask and marker parameter types match the signature Kotlin emits
            // for constructors with default arguments; null is passed in the marker position.
            val localConstructor: Constructor<CloudDiscoveryBootstrapRails> = this.constructorRef ?:
            CloudDiscoveryBootstrapRails::class.java.getDeclaredConstructor(List::class.java,
                List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(movie, series,
                mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CloudDiscoveryBootstrapRails?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("movie")
        listOfCloudDiscoveryRailBundleAdapter.toJson(writer, value_.movie)
        writer.name("series")
        listOfCloudDiscoveryRailBundleAdapter.toJson(writer, value_.series)
        writer.endObject()
    }
}
