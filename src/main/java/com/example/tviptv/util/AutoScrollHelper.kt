/*
 * Runs a slow, one-shot vertical scroll of a ScrollView's first child from top to bottom, posted
 * so that layout heights are known. start first cancels any earlier run, and a per-view generation
 * counter lets an already queued post see that a later start or cancel has replaced it. Running
 * animators and counters sit in weak maps keyed by the view. Detaching the view cancels the run,
 * and both end and cancel of the animator remove the map entry and the detach listener.
 */
package com.example.tviptv.util

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ScrollView
import java.util.WeakHashMap
import kotlin.math.max

/**
 * Gentle auto-scroll for cinematic overviews. Not a marquee: waits, scrolls slowly,
 * stops when cancelled or when the view is detached from the window.
 */
object AutoScrollHelper {
    private val running = WeakHashMap<ScrollView, ValueAnimator>()
    /**
     * Bumped on every cancel, so a queued post whose captured token no longer matches returns
     * without scrolling.
     */
    private val generation = WeakHashMap<ScrollView, Int>()

    fun start(scrollView: ScrollView) {
        cancel(scrollView)
        // Read after cancel has already bumped the count, so it identifies this call.
        val token = generation[scrollView]
        scrollView.post {
            if (generation[scrollView] != token || !scrollView.isAttachedToWindow) return@post
            val child = scrollView.getChildAt(0) ?: return@post
            scrollView.scrollTo(0, 0)
            val maxScroll = max(0, child.height - scrollView.height)
            // Content that overflows by 24 pixels or less is left still.
            if (maxScroll <= 24) return@post

            // Seven seconds plus 18 ms per pixel, clamped: 500 px of overflow gives 16000 ms,
            // while 1000 px gives 25000 ms, which clamps to 22000.
            val duration = (7000L + maxScroll * 18L).coerceIn(7000L, 22_000L)
            val animator = ValueAnimator.ofInt(0, maxScroll).apply {
                this.duration = duration
                startDelay = 900L
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    scrollView.scrollTo(0, anim.animatedValue as Int)
                }
            }
            val detachListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit
                // The animator's cancel callback then runs finish, which removes this listener.
                override fun onViewDetachedFromWindow(v: View) = cancel(scrollView)
            }
            animator.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) = finish(scrollView, detachListener)
                override fun onAnimationCancel(animation: android.animation.Animator) = finish(scrollView, detachListener)
            })
            scrollView.addOnAttachStateChangeListener(detachListener)
            running[scrollView] = animator
            animator.start()
        }
    }

    fun cancel(scrollView: ScrollView) {
        // Bumped even when nothing is running, so a start still waiting in the view's queue is
        // dropped.
        generation[scrollView] = (generation[scrollView] ?: 0) + 1
        running.remove(scrollView)?.cancel()
    }

    private fun finish(scrollView: ScrollView, listener: View.OnAttachStateChangeListener) {
        running.remove(scrollView)
        scrollView.removeOnAttachStateChangeListener(listener)
    }
}
