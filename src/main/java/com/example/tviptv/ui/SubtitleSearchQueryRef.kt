/*
 * Presents a PlayerActivity as a Function0 that prompts for a subtitle search query. invoke casts
 * the held receiver back to PlayerActivity.
 */
package com.example.tviptv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubtitleSearchQueryRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    PlayerActivity::class.java,
    "promptSubtitleSearchQuery",
    "promptSubtitleSearchQuery()V",
    0,
), Function0<Any?> {
    override fun invoke() {
        (receiver as PlayerActivity).promptSubtitleSearchQuery()
    }
}
