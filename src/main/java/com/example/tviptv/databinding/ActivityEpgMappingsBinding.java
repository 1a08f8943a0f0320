/*
 * Wraps the activity_epg_mappings layout: two buttons, one RecyclerView and two TextViews under a
 * LinearLayout root. inflate builds the tree and calls bind, which must find all five views by id
 * before it constructs the holder. A missing view ends in an exception carrying that view's
 * resource name.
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

public final class ActivityEpgMappingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvStatus;

  private ActivityEpgMappingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnRefresh, @NonNull RecyclerView rv, @NonNull TextView tvEmpty,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRefresh = btnRefresh;
    this.rv = rv;
    this.tvEmpty = tvEmpty;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpgMappingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpgMappingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the result is this layout's root, which is then added to
    // parent only on request.
    View root = inflater.inflate(R.layout.activity_epg_mappings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpgMappingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // For instance, a layout with btnClose and btnRefresh but no rv leaves this block with id
    // equal to R.id.rv, and tvEmpty and tvStatus are never looked up.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // All five lookups succeeded by this point. The root itself must be a LinearLayout, or this
      // cast fails.
      return new ActivityEpgMappingsBinding((LinearLayout) rootView, btnClose, btnRefresh, rv,
          tvEmpty, tvStatus);
    }
    // Resource names take the form package:id/name, which lets the message point at the exact view
    // missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
