/*
 * Retrofit declaration of the cloud service endpoints, built by IptvCloudClient with a Moshi
 * converter for the JSON bodies. Every call is a suspend function that sends the app key in the
 * X-App-Key header. Paths are relative to IptvCloudConfig.BASE_URL, which always ends with a
 * slash.
 */
package com.example.tviptv.cloud

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IptvCloudApi {
    @GET("discovery/manifest")
    suspend fun discoveryManifest(
        @Header("X-App-Key") appKey: String,
    ): CloudDiscoveryManifestResponse

    @GET("discovery/bootstrap")
    suspend fun discoveryBootstrap(
        @Header("X-App-Key") appKey: String,
        @Query("limitPerRail") limitPerRail: Int = 200,
    ): CloudDiscoveryBootstrapResponse

    /**
     * Retrofit URL-encodes mediaType and railKey before substituting them into the path.
     */
    @GET("discovery/rails/{mediaType}/{railKey}")
    suspend fun discoveryRail(
        @Header("X-App-Key") appKey: String,
        @Path("mediaType") mediaType: String,
        @Path("railKey") railKey: String,
        @Query("limit") limit: Int = 200,
    ): CloudRailResponse

    /**
     * Paged by limit and offset; the defaults fetch the first 500 items.
     */
    @GET("discovery/items")
    suspend fun discoveryItems(
        @Header("X-App-Key") appKey: String,
        @Query("mediaType") mediaType: String,
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0,
    ): CloudDiscoveryItemsResponse

    @POST("media/resolve")
    suspend fun resolveMedia(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudMediaResolveRequest,
    ): CloudMediaResolveResponse

    /**
     * Batch form of resolveMedia: one request carries several lookups.
     */
    @POST("media/resolve-batch")
    suspend fun resolveMediaBatch(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudMediaResolveBatchRequest,
    ): CloudMediaResolveBatchResponse

    @POST("subtitles/search")
    suspend fun searchSubtitles(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudSubtitleSearchRequest,
    ): CloudSubtitleSearchResponse

    /**
     * Called by DevicePresenceManager.heartbeat, which throttles the calls and turns failures into
     * cached or null results.
     */
    @POST("devices/heartbeat")
    suspend fun deviceHeartbeat(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudDeviceHeartbeatRequest,
    ): CloudDeviceStatsResponse

    /**
     * The Cache-Control header defaults to no-cache, no-store so an HTTP cache can't serve an old
     * update answer; callers may override it.
     */
    @GET("app/update")
    suspend fun appUpdate(
        @Header("X-App-Key") appKey: String,
        @Query("currentVersionCode") currentVersionCode: Long,
        @Header("Cache-Control") cacheControl: String = "no-cache, no-store",
    ): CloudAppUpdateResponse
}
