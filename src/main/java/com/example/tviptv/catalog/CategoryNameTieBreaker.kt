package com.example.tviptv.catalog

import com.example.tviptv.db.CategoryEntity

/** Desempate alfabético pelo nome em minúsculas quando [base] considera as categorias iguais. */
internal class CategoryNameTieBreaker<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        // Only reached on a tie, so "Drama" and "drama" still compare as equal.
        val na = (a as CategoryEntity).name.lowercase()
        val nb = (b as CategoryEntity).name.lowercase()
        return na.compareTo(nb)
    }
}
