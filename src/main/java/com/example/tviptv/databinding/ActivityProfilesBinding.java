/*
 * Binds the activity_profiles layout: a LinearLayout root with add and close buttons, a
 * RecyclerView and two TextViews. inflate builds the view tree and passes its root to bind, which
 * finds each view by id and either returns the binding or throws, naming the first absent id.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityProfilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAdd;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvActive;

  @NonNull
  public final TextView tvTitle;

  private ActivityProfilesBinding(@NonNull LinearLayout rootView, @NonNull Button btnAdd,
      @NonNull Button btnClose, @NonNull RecyclerView rv, @NonNull TextView tvActive,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnClose = btnClose;
    this.rv = rv;
    this.tvActive = tvActive;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to build the root's layout params; the root is added by hand so that
    // bind gets the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfilesBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run btnAdd, btnClose, rv, tvActive, tvTitle; the first one that returns null breaks
    // out while id still holds its value.
    missingId: {
      id = R.id.btnAdd;
      Button btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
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

      id = R.id.tvActive;
      TextView tvActive = ViewBindings.findChildViewById(rootView, id);
      if (tvActive == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException even though every
      // lookup succeeded.
      return new ActivityProfilesBinding((LinearLayout) rootView, btnAdd, btnClose, rv, tvActive,
          tvTitle);
    }
    // Turns the failed id into its resource name; for example, an absent tvActive puts
    // com.example.tviptv:id/tvActive in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
