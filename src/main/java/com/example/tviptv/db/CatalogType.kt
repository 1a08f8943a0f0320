/*
 * Lists the three catalog kinds that CategoryDao filters categories by.
 */
package com.example.tviptv.db

enum class CatalogType { LIVE, MOVIE, SERIES }
