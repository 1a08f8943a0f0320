/*
 * Builds a Retrofit XtreamApi whose JSON is parsed by a Moshi instance that consults
 * FlexibleLongJsonAdapter before the reflective Kotlin adapter factory.
 */
package com.example.tviptv.xtream

import com.example.tviptv.providers.ProviderUrlNormalizer
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object XtreamClient {
    fun create(baseUrl: String, okHttp: OkHttpClient): XtreamApi {
        val moshi = Moshi.Builder()
            .add(FlexibleLongJsonAdapter)
            .add(KotlinJsonAdapterFactory())
            .build()

        // Retrofit throws if the normalized URL is not a valid HTTP URL ending in "/".
        return Retrofit.Builder()
            .baseUrl(ProviderUrlNormalizer.normalizeXtreamBase(baseUrl, "http"))
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(okHttp)
            .build()
            .create(XtreamApi::class.java)
    }

    /**
     * Each call builds a fresh OkHttpClient with its own connection pool and dispatcher.
     */
    fun create(baseUrl: String): XtreamApi = create(baseUrl, OkHttpClient.Builder().build())
}
