/*
 * Wraps one item_left_menu view tree in a typed holder. inflate creates the views and calls bind,
 * which resolves icon, iconPlate and title by id, stopping at the first one that is absent and
 * throwing with its resource name; when all three are found the holder keeps them as final fields
 * for the life of the binding.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_left_menu layout, a menu entry whose icon sits inside iconPlate next to the
 * title.
 */
public final class ItemLeftMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconPlate;

  @NonNull
  public final TextView title;

  private ItemLeftMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull FrameLayout iconPlate, @NonNull TextView title) {
    this.rootView = rootView;
    this.icon = icon;
    this.iconPlate = iconPlate;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeftMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeftMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the root take layout parameters from it without being
    // attached; attachment follows only when attachToParent is true, so parent may be null only
    // when attachToParent is false.
    View root = inflater.inflate(R.layout.item_left_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeftMenuBinding bind(@NonNull View rootView) {
    int id;
    // Breaking from this labelled block skips the constructor and leaves id at the view that was
    // not found.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iconPlate;
      FrameLayout iconPlate = ViewBindings.findChildViewById(rootView, id);
      if (iconPlate == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root other than a LinearLayout fails this cast with ClassCastException.
      return new ItemLeftMenuBinding((LinearLayout) rootView, icon, iconPlate, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
