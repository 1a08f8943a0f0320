/*
 * Reads and writes a Category as a JSON object with the keys category_id and category_name, both
 * through one shared String adapter taken from Moshi. Reading collects the two values while
 * walking the object's keys and builds the Category only after the object is closed. Writing emits
 * both keys in a fixed order.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CategoryJsonAdapter(moshi: Moshi) : JsonAdapter<Category>() {
  /**
   * The order of these names fixes the index that selectName returns: 0 for category_id and 1 for
   * category_name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("category_id", "category_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "categoryId")

  public override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("Category").append(')') }

  public override fun fromJson(reader: JsonReader): Category {
    var categoryId: String? = null
    var categoryName: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once with unexpectedNull. If a key repeats, the later
        // value overwrites the earlier one.
        0 -> categoryId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categoryId",
            "category_id", reader)
        1 -> categoryName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categoryName",
            "category_name", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared is still null here, so it fails with missingProperty rather than
    // building a Category with a missing field.
    return Category(
        categoryId = categoryId ?: throw Util.missingProperty("categoryId", "category_id", reader),
        categoryName = categoryName ?: throw Util.missingProperty("categoryName", "category_name",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: Category?) {
    // A null Category is rejected instead of being written as JSON null. Callers that need null
    // must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("category_id")
    stringAdapter.toJson(writer, value_.categoryId)
    writer.name("category_name")
    stringAdapter.toJson(writer, value_.categoryName)
    writer.endObject()
  }
}
