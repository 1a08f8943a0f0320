/*
 * Lists saved provider accounts for remote-driven TV navigation. A check mark goes on the account
 * whose id matches activeId, and each row gets a subtitle with the type, scheme and host, the user
 * or masked MAC, the catalog size and the state. submit replaces the whole list. Each holder owns
 * one TvLongPressController shared by its click, long-click and key listeners. The click listener
 * calls onClick only when consumeClick returns false.
 */
package com.example.tviptv.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemRowBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderAccount
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController

class ProviderAccountsAdapter(
    private val onClick: (ProviderAccount) -> Unit,
    private val onLongClick: (ProviderAccount) -> Boolean
) : RecyclerView.Adapter<ProviderAccountsAdapter.VH>() {
    private var rows: List<ProviderAccountRow> = emptyList()
    private var activeId: String? = null

    fun submit(items: List<ProviderAccountRow>, activeAccountId: String?) {
        rows = items
        activeId = activeAccountId
        // Every row is rebound because a new activeId changes the check mark and state text even
        // on rows whose data is unchanged.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Holders are reused across rows, so a press still in progress from the previous binding
        // is cleared first.
        holder.longPress.reset()
        val row = rows[position]
        val account = row.account
        val isActive = account.id == activeId
        val context = holder.itemView.context
        holder.binding.title.text = if (isActive) "✓ ${account.name}" else account.name
        holder.binding.subtitle.text = buildString {
            append(if (account.isStalker) "STALKER / MINISTRA • " else "XTREAM • ")
            append(account.baseUrl.substringBefore("//") + "//")
            append((Uri.parse(account.baseUrl).encodedAuthority ?: account.baseUrl))
            append(" • ")
            append(if (account.isStalker) context.uiText(R.string.runtime_mac_value, maskedMac(account.username)) else account.username)
            append(" • ")
            append(context.uiText(R.string.runtime_catalog_value, row.catalogSize))
            append(" • ")
            append(if (isActive) context.uiText(R.string.runtime_active_upper) else context.uiText(R.string.runtime_saved_state))
        }
        holder.itemView.setOnClickListener {
            if (!holder.longPress.consumeClick()) {
                onClick(account)
            }
        }
        holder.itemView.setOnLongClickListener {
            holder.longPress.triggerNow {
                rows.getOrNull(holder.bindingAdapterPosition)?.account?.let(onLongClick)
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (!RemoteKey.isConfirm(keyCode)) return@setOnKeyListener false
            when (event.action) {
                android.view.KeyEvent.ACTION_DOWN -> {
                    // The row is looked up by bindingAdapterPosition when the action fires, not
                    // captured at bind time. getOrNull skips the call when the position is -1 or
                    // out of range.
                    val action = {
                        rows.getOrNull(holder.bindingAdapterPosition)?.account?.let(onLongClick)
                        Unit
                    }
                    // A first press starts the hold. Auto-repeat (repeatCount above 0) means the
                    // key is still held down, so the long press fires at once.
                    if (event.repeatCount == 0) {
                        holder.longPress.start(action)
                    } else {
                        holder.longPress.triggerNow(action)
                    }
                    false
                }
                android.view.KeyEvent.ACTION_UP -> holder.longPress.release()
                else -> {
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

    override fun getItemCount(): Int = rows.size

    private fun maskedMac(value: String): String {
        val parts = value.split(':')
        // 00:1A:79:12:34:56 becomes 00:1A:79:••:••:56. Any value that does not split into exactly
        // six parts is fully masked.
        return if (parts.size == 6) "${parts[0]}:${parts[1]}:${parts[2]}:••:••:${parts[5]}" else "••:••:••:••:••:••"
    }

    class VH(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root) {
        val longPress = TvLongPressController()
    }
}
