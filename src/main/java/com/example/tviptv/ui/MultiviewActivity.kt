/*
 * Plays up to four live channels side by side, one ExoPlayer per tile, starting from a session
 * looked up with the intent's extra. startTile resolves a tile's list of candidate stream URLs,
 * builds a player for one of them and, on playback errors, retries in steps: software-first
 * decoders, then the next candidate, then one delayed reconnect. releaseTile bumps a per-tile
 * token, and each pending coroutine or callback checks it to see whether its tile has been
 * restarted or released. The exiting flag stops new work once the screen is closing. Only the
 * audio tile has non-zero volume. The confirm key opens a channel picker on a short press and an
 * action menu on a long press, and Menu switches between two and four tiles.
 */
package com.example.tviptv.ui

import android.app.ActivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityMultiviewBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.LiveStreamCandidates
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.TvLongPressController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Tiles 0 and 1 form the top row and start in onCreate; tiles 2 and 3 only play while fourScreens
 * is true.
 */
class MultiviewActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityMultiviewBinding
    private val players = arrayOfNulls<ExoPlayer>(4)
    private lateinit var views: List<PlayerView>
    private lateinit var labels: List<TextView>
    private lateinit var tiles: List<FrameLayout>
    /**
     * Channel ids from the session; channelIndexes and titles both index into this array.
     */
    private var ids: LongArray = LongArray(0)
    private var titles: Array<String> = emptyArray()
    /**
     * Position in ids shown by each tile; after onCreate every value lies in 0 until ids.size.
     */
    private var channelIndexes = IntArray(4)
    /**
     * URL already resolved by the caller for the channel at primarySharedIndex; only tile 0 reuses
     * it, and it is cleared once that tile switches away or needs a reconnect.
     */
    private var primarySharedUrl: String? = null
    private var primarySharedIndex = -1
    // Bumped on every release so that stale loads for a tile are discarded.
    private val tileTokens = LongArray(4)
    private var audioTile = 0
    private var focusedTile = 0
    private var fourScreens = false
    private val okLongPress = TvLongPressController()
    /**
     * Set once a tile has been restarted with software-first decoders, so that step happens at
     * most once; cleared by a channel change, a move to the next candidate or reopening tiles 2
     * and 3.
     */
    private val softwareRetry = BooleanArray(4)
    /**
     * Which URL in each tile's candidate list to try; advanced on errors and reset to 0 on a
     * channel change or a reconnect.
     */
    private val streamCandidateIndexes = IntArray(4)
    private var exiting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultiviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing session or one with no ids leaves nothing to play, so the screen closes at
        // once.
        val session = LivePlaybackSessionStore.get(intent.getStringExtra(EXTRA_SESSION))
        if (session == null || session.ids.isEmpty()) {
            finish()
            return
        }
        ids = session.ids
        // Blank or missing titles get a numbered fallback, e.g. a blank title at index 2 becomes
        // the channel label followed by 3.
        titles = Array(ids.size) { index -> session.titles.getOrNull(index).orEmpty().ifBlank { "${uiText(R.string.runtime_channel)} ${index + 1}" } }
        primarySharedUrl = session.primaryPlaybackUrl
        primarySharedIndex = session.selectedIndex
        // Consecutive channels wrap around the list, e.g. selectedIndex 5 with 6 ids gives tiles
        // 5, 0, 1, 2; with a single id every tile shows it.
        channelIndexes = IntArray(4) { tile -> (session.selectedIndex + tile) % ids.size }
        tiles = listOf(binding.tileOne.root, binding.tileTwo.root, binding.tileThree.root, binding.tileFour.root)
        views = tiles.map { it.findViewById(R.id.multiviewPlayer) }
        labels = tiles.map { it.findViewById(R.id.multiviewTitle) }
        tiles.forEachIndexed { index, tile ->
            tile.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) focusedTile = index }
            tile.setOnClickListener { chooseChannel(index) }
        }
        binding.bottomRow.visibility = View.GONE
        (binding.bottomRow.layoutParams as LinearLayout.LayoutParams).weight = 0f
        binding.bottomRow.layoutParams = binding.bottomRow.layoutParams
        startTile(0)
        // The second tile starts 450 ms after the first rather than together with it.
        tiles[1].postDelayed({ startTile(1) }, 450L)
        tiles.first().requestFocus()
        // Runs after startTile(0) because startTile writes the plain title into label 0, which
        // this call then marks as the audio tile.
        selectAudio(0)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishAndRelease()
        })
    }

    /**
     * Restarts one tile: releases its old player, then in a coroutine resolves candidates, builds
     * the data source and player, and starts playback, abandoning the work after each step if the
     * tile's token changed or the screen is closing.
     */
    private fun startTile(index: Int, preferSoftware: Boolean = false, retryingNetwork: Boolean = false) {
        if (exiting || index !in players.indices) return
        if (index >= 2 && !fourScreens) return
        releaseTile(index)
        // Read after releaseTile has bumped it, so any earlier load for this tile now holds an
        // older value.
        val token = tileTokens[index]
        val channelIndex = channelIndexes[index]
        labels[index].text = titles.getOrNull(channelIndex).orEmpty()
        lifecycleScope.launch {
            // The caller's prepared URL is used only for tile 0 still showing the channel it was
            // prepared for.
            val preparedUrl = if (index == 0 && channelIndex == primarySharedIndex) primarySharedUrl else null
            val candidates = runCatching {
                if (preparedUrl != null) {
                    listOf(preparedUrl)
                } else {
                    val credentials = AppPrefs.credsFlow(this@MultiviewActivity).first() ?: return@launch
                    val repository = ServiceLocator.getXtreamRepository(this@MultiviewActivity, credentials)
                    // No live URL yields an empty list, which is reported as unavailable below.
                    val direct = repository.liveUrl(ids[channelIndex]) ?: return@runCatching emptyList()
                    // For Xtream accounts one direct URL is expanded into several candidate URLs
                    // tried in order.
                    if (ProviderAccountsStore.activeProviderTypeNow(this@MultiviewActivity) == ProviderType.XTREAM) {
                        LiveStreamCandidates.candidates(direct)
                    } else {
                        listOf(direct)
                    }
                }
            }.getOrElse {
                // Cancellation is rethrown so that a cancelled coroutine is not reported as a load
                // failure.
                if (it is CancellationException) throw it
                if (token == tileTokens[index]) labels[index].text = uiText(R.string.catchup_unavailable)
                return@launch
            }.map(String::trim).filter(String::isNotEmpty).distinct()
            if (candidates.isEmpty()) {
                if (token == tileTokens[index]) labels[index].text = uiText(R.string.runtime_channel_unavailable_72fec1df)
                return@launch
            }
            // A stored index from an earlier, longer list is clamped, e.g. 3 with two candidates
            // becomes 1.
            val candidateIndex = streamCandidateIndexes[index].coerceIn(candidates.indices)
            val url = candidates[candidateIndex]

            // The suspension above may have outlived this load, so the token is checked again.
            if (exiting || token != tileTokens[index]) return@launch
            val dataSourceFactory = runCatching {
                // The client is obtained on the IO dispatcher rather than on the main thread.
                val client = withContext(Dispatchers.IO) {
                    NetworkModule.playbackOkHttp(applicationContext)
                }
                OkHttpDataSource.Factory(client).setDefaultRequestProperties(
                    NetworkModule.playbackHeaders(applicationContext, url),
                )
            }.getOrElse { error ->
                if (error is CancellationException || error !is Exception) throw error
                Log.w(TAG, "Unable to initialize multiview networking", error)
                if (token == tileTokens[index]) labels[index].text = uiText(R.string.runtime_channel_unavailable_72fec1df)
                return@launch
            }
            if (exiting || token != tileTokens[index]) return@launch

            val player = runCatching {
                val rendererFactory = PlayerRuntimeSettings.applyTo(
                    DefaultRenderersFactory(this@MultiviewActivity),
                    PlayerRuntimeSettings.decoderMode(this@MultiviewActivity),
                )
                if (preferSoftware) {
                    // Used on the retry after a decoder error, putting software decoders ahead of
                    // hardware ones.
                    rendererFactory.setMediaCodecSelector(softwareFirstCodecSelector())
                }
                ExoPlayer.Builder(this@MultiviewActivity)
                    .setRenderersFactory(rendererFactory)
                    .setMediaSourceFactory(
                        DefaultMediaSourceFactory(DefaultDataSource.Factory(this@MultiviewActivity, dataSourceFactory)),
                    ).build()
            }.getOrElse { error ->
                if (error is RuntimeException) {
                    Log.w(TAG, "Unable to allocate decoder for multiview tile $index", error)
                    if (token == tileTokens[index]) labels[index].text = uiText(R.string.multiview_decoder_unavailable)
                    return@launch
                }
                throw error
            }
            // The tile was released or restarted during construction; nothing else holds this
            // player, so it is released here.
            if (exiting || token != tileTokens[index]) {
                player.release()
                return@launch
            }
            players[index] = player
            views[index].player = player
            // With focus handling off, none of the players requests audio focus; volume alone
            // decides which tile is heard.
            player.setAudioAttributes(AudioAttributes.DEFAULT, false)
            // Volume follows audioTile, so a tile that finishes loading after selectAudio still
            // gets the right level.
            player.volume = if (audioTile == index) 1f else 0f
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Errors from a player that has since been replaced, or raised while closing,
                    // are ignored.
                    if (players[index] !== player || exiting) return
                    // Decoder failures are recognised by an error code name containing "DECOD".
                    val isDecoderError = error.errorCodeName.contains("DECOD", ignoreCase = true)
                    // First step: one retry of the same URL with software-first decoders after 250
                    // ms.
                    if (isDecoderError && !preferSoftware && !softwareRetry[index]) {
                        softwareRetry[index] = true
                        labels[index].text = uiText(R.string.timeshift_preparing)
                        views[index].postDelayed(
                            { startTile(index, preferSoftware = true, retryingNetwork = retryingNetwork) },
                            REFRESH_DELAY_MS,
                        )
                    } else if (candidateIndex < candidates.lastIndex) {
                        softwareRetry[index] = false
                        streamCandidateIndexes[index] = candidateIndex + 1
                        labels[index].text = uiText(R.string.timeshift_preparing)
                        views[index].postDelayed(
                            { startTile(index, retryingNetwork = retryingNetwork) },
                            CANDIDATE_RETRY_DELAY_MS,
                        )
                    } else if (!isDecoderError && !retryingNetwork) {
                        streamCandidateIndexes[index] = 0
                        // Dropping the shared URL makes the reconnect resolve a fresh one through
                        // the repository.
                        if (preparedUrl != null && index == 0) primarySharedUrl = null
                        labels[index].text = uiText(R.string.timeshift_preparing)
                        views[index].postDelayed({ startTile(index, retryingNetwork = true) }, RECONNECT_DELAY_MS)
                    } else {
                        labels[index].text = uiText(
                            if (isDecoderError) R.string.multiview_decoder_unavailable
                            else R.string.runtime_channel_unavailable_72fec1df,
                        )
                    }
                }
            })
            runCatching {
                val item = MediaItem.Builder().setUri(url)
                // A MIME type is set only when one can be guessed from the URL.
                PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN)?.takeIf { it.isNotBlank() }?.let(item::setMimeType)
                player.setMediaItem(item.build())
                player.prepare()
                player.playWhenReady = true
            }.getOrElse { error ->
                if (error !is RuntimeException) throw error
                Log.w(TAG, "Unable to prepare multiview tile $index", error)
                // If the tile still owns this player, releaseTile also bumps the token and
                // detaches the view; otherwise only the player is freed.
                if (players[index] === player) {
                    releaseTile(index)
                    labels[index].text = uiText(R.string.runtime_channel_unavailable_72fec1df)
                } else {
                    player.release()
                }
            }
        }
    }

    /**
     * Single-choice dialog preselecting the tile's current channel; a pick resets the tile's retry
     * state and restarts it.
     */
    private fun chooseChannel(index: Int) {
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.multiview_choose_channel))
            .setSingleChoiceItems(titles, channelIndexes[index]) { dialog, which ->
                channelIndexes[index] = which
                // Returning to primarySharedIndex later reuses the shared URL only if it was not
                // cleared in the meantime.
                if (index == 0 && which != primarySharedIndex) primarySharedUrl = null
                softwareRetry[index] = false
                streamCandidateIndexes[index] = 0
                startTile(index)
                dialog.dismiss()
                tiles[index].requestFocus()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Sets the audible tile and rewrites all four labels, appending the audio marker to that
     * tile's label only.
     */
    private fun selectAudio(index: Int) {
        audioTile = index
        players.forEachIndexed { tile, player -> player?.volume = if (tile == index) 1f else 0f }
        labels.forEachIndexed { tile, label ->
            val channel = titles.getOrNull(channelIndexes[tile]).orEmpty()
            label.text = if (tile == index) "$channel  • ${uiText(R.string.multiview_audio)}" else channel
        }
    }

    /**
     * The device check applies only when going from two to four tiles; going back to two always
     * works.
     */
    private fun toggleScreenCount() {
        if (!fourScreens && !supportsFourScreens()) {
            DeltaToast.show(this, uiText(R.string.multiview_decoder_unavailable))
            return
        }
        fourScreens = !fourScreens
        binding.bottomRow.visibility = if (fourScreens) View.VISIBLE else View.GONE
        (binding.bottomRow.layoutParams as LinearLayout.LayoutParams).weight = if (fourScreens) 1f else 0f
        binding.bottomRow.layoutParams = binding.bottomRow.layoutParams
        // Focus leaves the bottom row before it is hidden.
        if (!fourScreens && focusedTile > 1) tiles.first().requestFocus()
        if (fourScreens) {
            softwareRetry[2] = false
            softwareRetry[3] = false
            startTile(2)
            tiles[3].postDelayed({ startTile(3) }, 450L)
        } else {
            releaseTile(2)
            releaseTile(3)
        }
    }

    /**
     * Four tiles need a device that is not low-RAM and whose memory class exceeds 192 MB, e.g. 192
     * fails and 256 passes; without an ActivityManager the 256 default is used.
     */
    private fun supportsFourScreens(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        return activityManager?.isLowRamDevice != true &&
            (activityManager?.memoryClass ?: DEFAULT_MEMORY_CLASS_MB) > LOW_MEMORY_CLASS_MB
    }

    private fun showTileActions() {
        // Clamped so the menu always targets an existing tile.
        val tile = focusedTile.coerceIn(tiles.indices)
        val actions = listOf<Pair<String, () -> Unit>>(
            uiText(R.string.multiview_choose_channel) to { chooseChannel(tile) },
            uiText(R.string.multiview_audio) to { selectAudio(tile) },
            "${uiText(R.string.multiview)} • ${if (fourScreens) 2 else 4}" to { toggleScreenCount() },
        )
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.multiview))
            .setItems(actions.map { it.first }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                actions.getOrNull(which)?.second?.invoke()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && RemoteKey.isBack(event.keyCode)) {
            finishAndRelease()
            return true
        }
        // Confirm is consumed on both down and up. The first down arms the long press, a repeated
        // down fires it at once, and an up where release() returns false counts as a short press
        // that opens the channel picker.
        if (RemoteKey.isConfirm(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) okLongPress.start { showTileActions() } else okLongPress.triggerNow { showTileActions() }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    if (!okLongPress.release()) chooseChannel(focusedTile)
                    return true
                }
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MENU) {
            toggleScreenCount()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only active tiles resume; tiles 2 and 3 stay paused in two-tile mode.
     */
    override fun onStart() {
        super.onStart()
        players.forEachIndexed { index, player ->
            if ((fourScreens || index < 2) && player != null) player.playWhenReady = true
        }
    }

    override fun onStop() {
        players.forEach { it?.pause() }
        super.onStop()
    }

    /**
     * The views check covers onDestroy after onCreate finished early, before views was assigned.
     */
    private fun releaseTile(index: Int) {
        tileTokens[index] += 1L
        if (::views.isInitialized) views.getOrNull(index)?.player = null
        players[index]?.release()
        players[index] = null
    }

    /**
     * Runs once: the flag blocks pending loads and retries, then every tile is released before
     * finishing.
     */
    private fun finishAndRelease() {
        if (exiting) return
        exiting = true
        okLongPress.reset()
        for (index in players.indices) releaseTile(index)
        finish()
    }

    override fun onDestroy() {
        okLongPress.reset()
        // Skipped when finishAndRelease has already released all tiles.
        if (!exiting) for (index in players.indices) releaseTile(index)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SESSION = "multiview_session"
        private const val TAG = "DeltaMultiview"
        private const val REFRESH_DELAY_MS = 250L
        private const val CANDIDATE_RETRY_DELAY_MS = 300L
        private const val RECONNECT_DELAY_MS = 700L
        private const val DEFAULT_MEMORY_CLASS_MB = 256
        private const val LOW_MEMORY_CLASS_MB = 192
    }
}

/**
 * Sorting by a Boolean descending puts software-only decoders first; the stable sort keeps the
 * default order within each group.
 */
private fun softwareFirstCodecSelector(): MediaCodecSelector = MediaCodecSelector { mimeType, secure, tunnel ->
    MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunnel)
        .sortedByDescending { it.softwareOnly }
}
