/*
 * Reads and writes StreamItem as a JSON object keyed by snake_case names. fromJson keeps one local
 * per field and skips unknown keys. For each field that has a default, it clears that field's bit
 * in mask0 when the key appears. The final mask chooses between the plain constructor and the
 * default-argument constructor cached in constructorRef. toJson writes all twelve keys in a fixed
 * order.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StreamItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<StreamItem>() {
    /**
     * selectName returns a key's position in this list, and each when branch in fromJson expects
     * that same position. Adding or reordering a key therefore means renumbering the branches and
     * their mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "stream_id",
        "epg_channel_id", "category_id", "stream_type", "container_extension", "stream_icon",
        "tmdb", "trailer", "added", "rating", "rating_5based")

    /**
     * One nullable adapter serves every String field; Long and Double are requested by their boxed
     * classes so the adapters match the nullable fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "name")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "streamId")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "rating5based")

    /**
     * Volatile, so a constructor cached by one thread is visible to others; until it is set,
     * concurrent calls may each do the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<StreamItem>? = null

    override fun toString(): String = "GeneratedJsonAdapter(StreamItem)"

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun fromJson(reader: JsonReader): StreamItem {
        var name: String? = null
        var streamId: Long? = null
        var epgChannelId: String? = null
        var categoryId: String? = null
        var streamType: String? = null
        var containerExtension: String? = null
        var streamIcon: String? = null
        var tmdb: String? = null
        var trailer: String? = null
        var added: String? = null
        var rating: String? = null
        var rating5based: Double? = null
        // Bit i stands for constructor parameter i. A set bit means "use the default", so every
        // bit starts set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // name and streamId have no defaults, so they clear no bit; if their keys are
                // missing they stay null and are passed as null.
                0 -> name = nullableStringAdapter.fromJson(reader)
                1 -> streamId = nullableLongAdapter.fromJson(reader)
                2 -> {
                    epgChannelId = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 2 (value 4) marks epgChannelId as given. A JSON null still
                    // counts as given and stays null instead of taking the default.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    categoryId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    streamType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    containerExtension = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    streamIcon = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    tmdb = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    trailer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    added = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    rating = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    rating5based = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4093 is -1 with bits 2 to 11 cleared (4 + 8 + ... + 2048 = 4092), meaning every
        // defaulted key was present. For example, if only "rating" is missing, bit 10 (1024) stays
        // set, mask0 is -3069, and the else branch runs.
        return if (mask0 == -4093) {
            StreamItem(
                name = name,
                streamId = streamId,
                epgChannelId = epgChannelId,
                categoryId = categoryId,
                streamType = streamType,
                containerExtension = containerExtension,
                streamIcon = streamIcon,
                tmdb = tmdb,
                trailer = trailer,
                added = added,
                rating = rating,
                rating5based = rating5based,
            )
        } else {
            // Kotlin's default-argument constructor takes the twelve values, then the int mask,
            // then a marker, in exactly this parameter order. For each set bit it uses that
            // parameter's default.
            val localConstructor = this.constructorRef ?: StreamItem::class.java.getDeclaredConstructor(
                String::class.java, Long::class.javaObjectType, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Double::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The trailing null fills the marker parameter; mask0 is passed exactly as
            // accumulated.
            localConstructor.newInstance(
                name,
                streamId,
                epgChannelId,
                categoryId,
                streamType,
                containerExtension,
                streamIcon,
                tmdb,
                trailer,
                added,
                rating,
                rating5based,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: StreamItem?) {
        // Nullable values must go through nullSafe(); this adapter rejects a null StreamItem.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, even when its value is null; whether null entries appear in the
        // output follows the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("stream_id")
        nullableLongAdapter.toJson(writer, value_.streamId)
        writer.name("epg_channel_id")
        nullableStringAdapter.toJson(writer, value_.epgChannelId)
        writer.name("category_id")
        nullableStringAdapter.toJson(writer, value_.categoryId)
        writer.name("stream_type")
        nullableStringAdapter.toJson(writer, value_.streamType)
        writer.name("container_extension")
        nullableStringAdapter.toJson(writer, value_.containerExtension)
        writer.name("stream_icon")
        nullableStringAdapter.toJson(writer, value_.streamIcon)
        writer.name("tmdb")
        nullableStringAdapter.toJson(writer, value_.tmdb)
        writer.name("trailer")
        nullableStringAdapter.toJson(writer, value_.trailer)
        writer.name("added")
        nullableStringAdapter.toJson(writer, value_.added)
        writer.name("rating")
        nullableStringAdapter.toJson(writer, value_.rating)
        writer.name("rating_5based")
        nullableDoubleAdapter.toJson(writer, value_.rating5based)
        writer.endObject()
    }
}
