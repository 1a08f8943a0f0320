package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.Fts4

/** Datos de búsqueda full-text por nombre(+año). */
@Fts4(contentEntity = MovieEntity::class)
@Entity(tableName = "movies_fts")
data class MovieFts(
    val name: String,
    val year: String? = null
)
