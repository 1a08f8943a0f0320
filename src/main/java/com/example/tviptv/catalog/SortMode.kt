/*
 * Three orderings a catalog listing can be sorted by.
 */
package com.example.tviptv.catalog

enum class SortMode { AZ, RECENT, YEAR_DESC }
