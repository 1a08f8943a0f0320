/*
 * Wraps showEpgTimeOffsetDialog on a TvFragment as a no-argument callback.
 */
package com.example.tviptv.ui.screens

internal class TvFragmentEpgTimeOffsetAction(private val receiver: TvFragment) : () -> Unit {
    override fun invoke() = receiver.showEpgTimeOffsetDialog()
}
