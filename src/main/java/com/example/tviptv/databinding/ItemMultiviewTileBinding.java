/*
 * Wraps an item_multiview_tile view tree in a holder that keeps only its root FrameLayout; bind
 * does no child lookups, so it never fails for a missing child view and only checks the root
 * itself.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.tviptv.R;

/**
 * Binds the item_multiview_tile layout. Callers reach the player and title views through the
 * root, so only the root is held.
 */
public final class ItemMultiviewTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemMultiviewTileBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMultiviewTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMultiviewTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_multiview_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMultiviewTileBinding bind(@NonNull View rootView) {
    // The annotation is not checked at run time, so this explicit test turns a null root into an
    // immediate NullPointerException naming the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root must be a FrameLayout, or this cast throws.
    return new ItemMultiviewTileBinding((FrameLayout) rootView);
  }
}
