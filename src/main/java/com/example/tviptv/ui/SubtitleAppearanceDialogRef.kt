/*
 * Wraps a PlayerActivity as a zero-argument callable that opens its subtitle appearance dialog.
 * The receiver must be a PlayerActivity, or the cast in invoke fails.
 */
package com.example.tviptv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubtitleAppearanceDialogRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    PlayerActivity::class.java,
    "openSubtitleAppearanceDialog",
    "openSubtitleAppearanceDialog()V",
    0,
), Function0<Any?> {
    override fun invoke() {
        (receiver as PlayerActivity).openSubtitleAppearanceDialog()
    }
}
