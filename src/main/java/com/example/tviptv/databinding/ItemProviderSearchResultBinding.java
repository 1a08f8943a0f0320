/*
 * Wraps one item_provider_search_result view tree in a typed holder. bind finds the artwork image
 * and the title text by id under the root and returns a holder only when both exist; if either is
 * absent it throws with that view's resource name, checking the artwork first.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_provider_search_result layout, one search hit with its artwork and title.
 */
public final class ItemProviderSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivResultArtwork;

  @NonNull
  public final TextView tvResultTitle;

  private ItemProviderSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivResultArtwork, @NonNull TextView tvResultTitle) {
    this.rootView = rootView;
    this.ivResultArtwork = ivResultArtwork;
    this.tvResultTitle = tvResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProviderSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProviderSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes inflate return the layout's own root rather than parent,
    // which bind needs; the root is attached just below when asked, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_provider_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProviderSearchResultBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block carries the id of the missing view to the code after it.
    missingId: {
      id = R.id.ivResultArtwork;
      ImageView ivResultArtwork = ViewBindings.findChildViewById(rootView, id);
      if (ivResultArtwork == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemProviderSearchResultBinding((LinearLayout) rootView, ivResultArtwork,
          tvResultTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
