/*
 * Binds the activity_tv_manage_categories layout, whose LinearLayout root holds six buttons, one
 * RecyclerView and two TextViews. Callers get an instance through either inflate overload, which
 * builds the view tree, or through bind on an existing view. bind searches for all nine children
 * by id and calls the private constructor only when each search succeeds. As a result, every
 * public field of an instance is non-null. On the first miss it throws, naming that id, and the
 * remaining lookups never run.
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

public final class ActivityTvManageCategoriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnDeleteCategory;

  @NonNull
  public final Button btnDeselectAll;

  @NonNull
  public final Button btnNewCategory;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSelectAll;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvHelp;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which passes the nine views it found and the root
   * cast to LinearLayout.
   */
  private ActivityTvManageCategoriesBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnDeleteCategory, @NonNull Button btnDeselectAll,
      @NonNull Button btnNewCategory, @NonNull Button btnSave, @NonNull Button btnSelectAll,
      @NonNull RecyclerView rv, @NonNull TextView tvHelp, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnDeleteCategory = btnDeleteCategory;
    this.btnDeselectAll = btnDeselectAll;
    this.btnNewCategory = btnNewCategory;
    this.btnSave = btnSave;
    this.btnSelectAll = btnSelectAll;
    this.rv = rv;
    this.tvHelp = tvHelp;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that bind received, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityTvManageCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching; the inflater then has no container to read layout
    // params from, and the view is left for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvManageCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so root is the inflated layout root, with layout params taken
    // from parent when parent is non-null.
    View root = inflater.inflate(R.layout.activity_tv_manage_categories, parent, false);
    if (attachToParent) {
      // Manual attach after inflating; this requires parent to be non-null whenever attachToParent
      // is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the children in the order of the fields, from btnClose to tvTitle, and stops at the
   * first null. For example, if the layout lacks btnSave, the three buttons before it are found,
   * id is left as R.id.btnSave, and the lookups for btnSelectAll, rv, tvHelp and tvTitle are
   * skipped.
   */
  @NonNull
  public static ActivityTvManageCategoriesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDeleteCategory;
      Button btnDeleteCategory = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteCategory == null) {
        break missingId;
      }

      id = R.id.btnDeselectAll;
      Button btnDeselectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnDeselectAll == null) {
        break missingId;
      }

      id = R.id.btnNewCategory;
      Button btnNewCategory = ViewBindings.findChildViewById(rootView, id);
      if (btnNewCategory == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      Button btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.rv;
      // Like each lookup here, the type comes from the declared variable: a view with id rv that
      // is not a RecyclerView throws ClassCastException here instead of leaving the block.
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.tvHelp;
      TextView tvHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvHelp == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeeded; the cast fails with ClassCastException
      // unless the root is a LinearLayout.
      return new ActivityTvManageCategoriesBinding((LinearLayout) rootView, btnClose,
          btnDeleteCategory, btnDeselectAll, btnNewCategory, btnSave, btnSelectAll, rv, tvHelp,
          tvTitle);
    }
    // Reached only by a break. getResourceName converts the numeric id into a name of the form
    // package:id/entry so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so bind declares no exception, and a layout that lacks any bound id fails the
    // first time it is bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
