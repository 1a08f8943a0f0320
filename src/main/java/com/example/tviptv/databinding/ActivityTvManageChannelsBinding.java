/*
 * Binds the activity_tv_manage_channels layout, whose LinearLayout root holds seven buttons, one
 * RecyclerView and two TextViews. The two inflate overloads build the view tree and pass its root
 * to bind, and bind can also be called on a view that already exists. bind looks up the ten
 * children one by one in field order. It calls the private constructor only when none of the
 * lookups returns null, so each public field of an instance is set. At the first missing id it
 * throws an exception that names that id.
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

public final class ActivityTvManageChannelsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClearSelection;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnMoveSelected;

  @NonNull
  public final Button btnRemoveSelected;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSelectAll;

  @NonNull
  public final Button btnSort;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvHelp;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind calls it only after all ten lookups succeeded and the root has been cast to
   * LinearLayout.
   */
  private ActivityTvManageChannelsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnClearSelection, @NonNull Button btnClose, @NonNull Button btnMoveSelected,
      @NonNull Button btnRemoveSelected, @NonNull Button btnSave, @NonNull Button btnSelectAll,
      @NonNull Button btnSort, @NonNull RecyclerView rv, @NonNull TextView tvHelp,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClearSelection = btnClearSelection;
    this.btnClose = btnClose;
    this.btnMoveSelected = btnMoveSelected;
    this.btnRemoveSelected = btnRemoveSelected;
    this.btnSave = btnSave;
    this.btnSelectAll = btnSelectAll;
    this.btnSort = btnSort;
    this.rv = rv;
    this.tvHelp = tvHelp;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root view object that was passed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityTvManageChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent, no attaching: the root's layout params get no container to resolve against, and
    // the caller is left to add the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvManageChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes root the layout root itself instead of parent;
    // parent, when given, still provides layout params.
    View root = inflater.inflate(R.layout.activity_tv_manage_channels, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run from btnClearSelection through tvTitle, and the first null leaves the block. For
   * example, when only btnSort is missing, six buttons are found first, id is left as
   * R.id.btnSort, and rv, tvHelp and tvTitle are never looked up.
   */
  @NonNull
  public static ActivityTvManageChannelsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btnClearSelection;
      Button btnClearSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSelection == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMoveSelected;
      Button btnMoveSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnMoveSelected == null) {
        break missingId;
      }

      id = R.id.btnRemoveSelected;
      Button btnRemoveSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveSelected == null) {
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

      id = R.id.btnSort;
      // The generic lookup takes its type from the declared variable, so a view with id btnSort
      // that is not a Button throws ClassCastException rather than counting as missing.
      Button btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.rv;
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

      // Reached only after all ten views were found; a layout root that is not a LinearLayout
      // makes this cast throw.
      return new ActivityTvManageChannelsBinding((LinearLayout) rootView, btnClearSelection,
          btnClose, btnMoveSelected, btnRemoveSelected, btnSave, btnSelectAll, btnSort, rv, tvHelp,
          tvTitle);
    }
    // Reached only through a break, when id holds the failed lookup; getResourceName returns its
    // package:id/entry form, so the message names the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is unchecked, so bind declares nothing, and a layout that lacks any
    // of the ten ids fails every time it is bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
