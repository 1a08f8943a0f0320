/*
 * Shows user profiles as rows in a RecyclerView, marking the active profile with a check and
 * showing whether a PIN is set. Taps call onClick with the profile id. Long presses, from touch or
 * from holding the remote's confirm key, call onLongClick with the id of the profile at the
 * holder's current position. Each row holder owns a TvLongPressController, which is reset on every
 * bind and every recycle.
 */
package com.example.tviptv.ui.profiles

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemRowBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.UserProfile
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController

class ProfilesAdapter(
    private val onClick: (String) -> Unit,
    private val onLongClick: (String) -> Boolean,
) : RecyclerView.Adapter<ProfilesAdapter.VH>() {
    private var profiles: List<UserProfile> = emptyList()
    private var activeId: String = "default"

    /**
     * Replaces the whole list without diffing, so notifyDataSetChanged rebinds every row. The
     * active check mark moves only through this call.
     */
    fun submit(list: List<UserProfile>, activeId: String) {
        profiles = list
        this.activeId = activeId
        notifyDataSetChanged()
    }

    class VH(val b: ItemRowBinding) : RecyclerView.ViewHolder(b.root) {
        val longPress = TvLongPressController()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.longPress.reset()
        val item = profiles[position]
        // Only the built-in default profile that still has its stock name shows the localized
        // label; a renamed default keeps the user's name.
        val name = if (item.id == "default" && item.name == "Default") {
            holder.itemView.context.uiText(R.string.runtime_default_808d7dca)
        } else {
            item.name
        }
        holder.b.title.text = if (item.id == activeId) "✓ $name" else name
        holder.b.subtitle.text = holder.itemView.context.uiText(
            if (item.pinHash.isNullOrBlank()) R.string.runtime_no_pin else R.string.runtime_pin_set,
        )
        holder.itemView.setOnClickListener {
            // onClick runs only when the long-press controller does not claim this click.
            if (!holder.longPress.consumeClick()) onClick(item.id)
        }
        holder.itemView.setOnLongClickListener {
            holder.longPress.triggerNow {
                // Looks the profile up by the holder's position at trigger time, not by the
                // captured item. getOrNull skips the call when that position is out of range, for
                // example -1 after the row is removed.
                val currentProfile = profiles.getOrNull(holder.bindingAdapterPosition)
                if (currentProfile != null) onLongClick(currentProfile.id)
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (!RemoteKey.isConfirm(keyCode)) return@setOnKeyListener false
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    val trigger: () -> Unit = {
                        val currentProfile = profiles.getOrNull(holder.bindingAdapterPosition)
                        if (currentProfile != null) onLongClick(currentProfile.id)
                    }
                    // The first key-down (repeatCount 0) starts a pending long press. Key
                    // auto-repeat fires it at once. Returning false leaves the event to the view's
                    // default handling.
                    if (event.repeatCount == 0) {
                        holder.longPress.start(trigger)
                    } else {
                        holder.longPress.triggerNow(trigger)
                    }
                    false
                }

                // Key-up returns whatever release reports as the handled flag.
                KeyEvent.ACTION_UP -> holder.longPress.release()
                else -> {
                    // Any other action, such as a cancel, clears the pending press.
                    holder.longPress.reset()
                    false
                }
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    override fun getItemCount() = profiles.size
}
