/*
 * Bundles the two device ids and the serial number that StalkerClientIdentityStore derives.
 */
package com.example.tviptv.stalker

data class StalkerClientIdentity(
    val deviceId: String,
    val deviceId2: String,
    val serialNumber: String
)
