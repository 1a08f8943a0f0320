/*
 * Lists the two provider kinds an account can have; XTREAM is the default.
 */
package com.example.tviptv.providers

enum class ProviderType {
    XTREAM,
    STALKER
}
