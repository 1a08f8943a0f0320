/*
 * Wraps an account with flags for whether it is new and whether its credentials changed.
 */
package com.example.tviptv.providers

data class ProviderActivation(
    val account: ProviderAccount,
    val isNew: Boolean,
    val credentialsChanged: Boolean = false
)
