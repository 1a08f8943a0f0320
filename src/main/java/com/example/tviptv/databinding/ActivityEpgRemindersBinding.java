/*
 * Binds the activity_epg_reminders layout's two buttons and RecyclerView to final fields. inflate
 * produces the tree, and bind finds the three views by id. It throws with the name of the first
 * absent view, or else builds the holder around the LinearLayout root.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityEpgRemindersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final RecyclerView rv;

  private ActivityEpgRemindersBinding(@NonNull LinearLayout rootView, @NonNull Button btnClear,
      @NonNull Button btnClose, @NonNull RecyclerView rv) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnClose = btnClose;
    this.rv = rv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpgRemindersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpgRemindersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the return value the layout root. addView below needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_epg_reminders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpgRemindersBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Checks run btnClear, btnClose, then rv. If only rv is absent, both buttons are found and
    // then discarded, and the message names rv.
    missingId: {
      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      // All three views were found. Casting the root throws if bind was handed a view other than a
      // LinearLayout.
      return new ActivityEpgRemindersBinding((LinearLayout) rootView, btnClear, btnClose, rv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
