/*
 * Lazily builds one shared IptvCloudApi from Retrofit, Moshi's Kotlin reflection adapters and the
 * app's OkHttp client. reset clears it so the next api call builds a new instance.
 */
package com.example.tviptv.cloud

import android.content.Context
import com.example.tviptv.net.NetworkModule
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object IptvCloudClient {
    @Volatile
    private var api: IptvCloudApi? = null

    /**
     * Double-checked locking: the volatile read skips the lock once built, and the second check
     * stops two threads from both creating instances.
     */
    fun api(context: Context): IptvCloudApi =
        api ?: synchronized(this) {
            api ?: createApi(context.applicationContext).also { api = it }
        }

    @Synchronized
    fun reset() {
        api = null
    }

    private fun createApi(context: Context): IptvCloudApi {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        return Retrofit.Builder()
            .baseUrl(IptvCloudConfig.BASE_URL)
            .client(NetworkModule.okHttp(context))
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(IptvCloudApi::class.java)
    }
}
