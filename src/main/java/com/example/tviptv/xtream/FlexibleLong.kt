/*
 * Marks Long? values for FlexibleLongJsonAdapter; runtime retention lets Moshi see the qualifier.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class FlexibleLong
