/*
 * Wraps a programme entry layout with a LinearLayout root and two text views. Both inflate
 * overloads go through bind. bind checks the description view first and then the line view,
 * throwing as soon as one id has no matching child.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_tv_epg_program layout, one programme line with its description below.
 */
public final class ItemTvEpgProgramBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvProgramDescription;

  @NonNull
  public final TextView tvProgramLine;

  private ItemTvEpgProgramBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvProgramDescription, @NonNull TextView tvProgramLine) {
    this.rootView = rootView;
    this.tvProgramDescription = tvProgramDescription;
    this.tvProgramLine = tvProgramLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvEpgProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvEpgProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the addView below rather than by the inflater, so a true flag
    // with a null parent fails there.
    View root = inflater.inflate(R.layout.item_tv_epg_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvEpgProgramBinding bind(@NonNull View rootView) {
    int id;
    // A successful pass falls through to the return. Only a break reaches the exception, with id
    // naming the view that was not found.
    missingId: {
      id = R.id.tvProgramDescription;
      TextView tvProgramDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramDescription == null) {
        break missingId;
      }

      id = R.id.tvProgramLine;
      TextView tvProgramLine = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramLine == null) {
        break missingId;
      }

      // rootView must be the LinearLayout root of this layout; the cast fails for any other view
      // type.
      return new ItemTvEpgProgramBinding((LinearLayout) rootView, tvProgramDescription,
          tvProgramLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
