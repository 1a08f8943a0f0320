/*
 * Pairs a provider account with ready-to-show catalog size text for one list row.
 */
package com.example.tviptv.ui

import com.example.tviptv.providers.ProviderAccount

data class ProviderAccountRow(
    val account: ProviderAccount,
    val catalogSize: String
)
