/*
 * Wraps one item_manage_row view tree in a typed holder. bind checks for cb, hint and title under
 * the root in that order and builds the holder only when all three are present, so any caller
 * holding an instance can use every field without null checks; a missing view ends binding with an
 * exception naming it.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_manage_row layout, a row toggled as a whole whose check box shows the state.
 */
public final class ItemManageRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cb;

  @NonNull
  public final TextView hint;

  @NonNull
  public final TextView title;

  private ItemManageRowBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cb,
      @NonNull TextView hint, @NonNull TextView title) {
    this.rootView = rootView;
    this.cb = cb;
    this.hint = hint;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemManageRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemManageRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself; addView below attaches it on request, and
    // parent then must not be null.
    View root = inflater.inflate(R.layout.item_manage_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemManageRowBinding bind(@NonNull View rootView) {
    int id;
    // The id left in id when this block is broken out of is the one that was missing, for example
    // R.id.hint if cb exists but hint does not.
    missingId: {
      id = R.id.cb;
      CheckBox cb = ViewBindings.findChildViewById(rootView, id);
      if (cb == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemManageRowBinding((LinearLayout) rootView, cb, hint, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
