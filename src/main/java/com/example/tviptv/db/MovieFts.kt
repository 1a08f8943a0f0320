package com.example.tviptv.db

/** Datos de búsqueda full-text por nombre(+año). */
data class MovieFts(
    val name: String,
    val year: String? = null
)
