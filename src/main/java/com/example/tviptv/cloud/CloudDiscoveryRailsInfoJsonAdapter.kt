/*
 * Reads and writes CloudDiscoveryRailsInfo as a JSON object holding movie and series arrays of
 * rail metadata, each element handled by the element adapter Moshi resolves. Because both
 * properties have defaults, fromJson records each one it sees in a bit mask. It uses the plain
 * constructor only when both were present; otherwise a cached reflective constructor fills any
 * absent list with an empty list.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudDiscoveryRailsInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudDiscoveryRailsInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("movie", "series")

    /**
     * One list adapter serves both fields, since movie and series share the same element type.
     */
    private val listOfCloudDiscoveryRailInfoAdapter: JsonAdapter<List<CloudDiscoveryRailInfo>> = moshi.adapter(Types.newParameterizedType(List::class.java, CloudDiscoveryRailInfo::class.java), emptySet(), "movie")

    @Volatile
    private var constructorRef: Constructor<CloudDiscoveryRailsInfo>? = null

    override fun toString(): String = buildString(45) { append("GeneratedJsonAdapter(CloudDiscoveryRailsInfo)") }

    override fun fromJson(reader: JsonReader): CloudDiscoveryRailsInfo {
        var movie: List<CloudDiscoveryRailInfo>? = null
        var series: List<CloudDiscoveryRailInfo>? = null
        // Each cleared bit marks a defaulted property that was present in the JSON.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    movie = this.listOfCloudDiscoveryRailInfoAdapter.fromJson(reader)
                    // A JSON null for either list throws instead of yielding an empty list.
                    if (movie == null) {
                        throw Util.unexpectedNull("movie", "movie", reader)
                    }
                    mask = mask and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    series = this.listOfCloudDiscoveryRailInfoAdapter.fromJson(reader)
                    if (series == null) {
                        throw Util.unexpectedNull("series", "series", reader)
                    }
                    mask = mask and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bit 0 is movie and bit 1 is series, so both present gives 0xFFFFFFFC. An object with
        // only series leaves 0xFFFFFFFE, and movie falls back to emptyList().
        if (mask == 0xFFFFFFFC.toInt()) {
            return CloudDiscoveryRailsInfo(
                movie = movie as List<CloudDiscoveryRailInfo>,
                series = series as List<CloudDiscoveryRailInfo>
            )
        } else {
            val localConstructor: Constructor<CloudDiscoveryRailsInfo> = this.constructorRef ?:
            CloudDiscoveryRailsInfo::class.java.getDeclaredConstructor(
                List::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Null arguments for absent lists are placeholders that the constructor replaces,
            // because their mask bits remain set.
            return localConstructor.newInstance(
                movie,
                series,
                mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CloudDiscoveryRailsInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Both arrays are always written, including empty ones.
        writer.name("movie")
        this.listOfCloudDiscoveryRailInfoAdapter.toJson(writer, value_.movie)
        writer.name("series")
        this.listOfCloudDiscoveryRailInfoAdapter.toJson(writer, value_.series)
        writer.endObject()
    }
}
