/*
 * Room stores CatalogType as its enum name; valueOf throws on an unrecognised name.
 */
package com.example.tviptv.db

import androidx.room.TypeConverter

class RoomConverters {

    @TypeConverter
    fun toType(v: String?): CatalogType? = v?.let(CatalogType::valueOf)

    @TypeConverter
    fun fromType(t: CatalogType?): String? = t?.name
}
