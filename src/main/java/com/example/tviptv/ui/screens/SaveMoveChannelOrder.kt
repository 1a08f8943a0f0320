/*
 * Saves a category's new channel order as ids, sending custom categories to their own store and
 * other categories to app preferences, then confirms with a toast.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.tv.TvCustomCategoryStore

internal suspend fun TvFragment.saveMoveChannelOrder(categoryId: Long, ctx: Context, reorderedAll: List<LibraryItem>) {
    val newOrderIds = reorderedAll.map { it.id }
    // Custom and regular categories keep their channel order in separate stores.
    if (TvCustomCategoryStore.isCustomId(categoryId)) {
        TvCustomCategoryStore.replaceChannels(ctx, categoryId, newOrderIds)
    } else {
        AppPrefs.setTvChannelOrder(ctx, categoryId, newOrderIds)
    }
    toast(uiText(R.string.runtime_channel_order_saved_29243c95))
}
