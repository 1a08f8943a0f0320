/*
 * Groups a base URL, username and password as one value.
 */
package com.example.tviptv.prefs

data class XtreamCreds(
    val baseUrl: String,
    val username: String,
    val password: String,
)
