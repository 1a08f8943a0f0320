/*
 * Declares Retrofit suspend calls that all hit one player_api.php script, with the action query
 * value choosing the operation. Most calls come in pairs: one variant takes a category_id and an
 * All variant never sends it. List results are converted by the Retrofit instance's converter into
 * Category, StreamItem or SeriesItem. The @Streaming calls instead return the raw body for the
 * caller to parse.
 */
package com.example.tviptv.xtream

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The provider's player_api.php calls. Credentials go as username and password query parameters
 * on every call; a null category id is left out of the URL, which asks for every category.
 */
interface XtreamApi {
    /**
     * The caller supplies the action, so passing get_live_categories sends the same parameters as
     * liveCategories.
     */
    @GET("player_api.php")
    suspend fun categories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): List<Category>

    @GET("player_api.php?action=get_live_categories")
    suspend fun liveCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): List<Category>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun vodCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): List<Category>

    @GET("player_api.php?action=get_series_categories")
    suspend fun seriesCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): List<Category>

    /**
     * Calling this with categoryId left null sends the same parameters as liveStreamsAll.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String? = null,
    ): List<StreamItem>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreamsAll(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): List<StreamItem>

    /**
     * The whole filtered list is buffered and converted at once; vodStreamsStream is the
     * unbuffered alternative for large categories.
     */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String? = null,
    ): List<StreamItem>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreamsAll(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): List<StreamItem>

    /**
     * The body is streamed, not buffered, so a large category can be parsed in batches; the
     * caller must close it.
     */
    @Streaming
    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreamsStream(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String,
    ): ResponseBody

    /**
     * This sends the same request as vodStreamsStream and likewise returns an unbuffered body that
     * the caller must close.
     */
    @Streaming
    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreamsRaw(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String,
    ): ResponseBody

    @GET("player_api.php?action=get_series")
    suspend fun series(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String? = null,
    ): List<SeriesItem>

    @GET("player_api.php?action=get_series")
    suspend fun seriesAll(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): List<SeriesItem>

    /**
     * Here category_id is required, unlike in series, so an unfiltered series list cannot be
     * streamed through this method.
     */
    @Streaming
    @GET("player_api.php?action=get_series")
    suspend fun seriesStream(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String,
    ): ResponseBody

    @Streaming
    @GET("player_api.php?action=get_series")
    suspend fun seriesRaw(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String,
    ): ResponseBody

    /**
     * The Long id is sent as its decimal text, and the reply is a single SeriesInfoResponse object
     * rather than a list.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") seriesId: Long,
    ): SeriesInfoResponse

    /**
     * The limit value is forwarded as given, and the provider decides how many entries come back.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Long,
        @Query("limit") limit: Int,
    ): ShortEpgResponse
}
