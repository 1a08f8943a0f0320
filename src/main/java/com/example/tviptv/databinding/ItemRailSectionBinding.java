/*
 * Wraps an inflated rail section whose root is a LinearLayout, holding direct references to its
 * title, two buttons and RecyclerView. Either inflate overload builds the view tree and hands it
 * to bind. bind looks up each required child by id and fails fast when one is absent. Callers then
 * reach the widgets through the public fields and the root through getRoot.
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

/**
 * Binds the item_rail_section layout, a titled horizontal rail with its pick and see-all
 * buttons.
 */
public final class ItemRailSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPick;

  @NonNull
  public final Button btnSeeAll;

  @NonNull
  public final RecyclerView rvRail;

  @NonNull
  public final TextView tvSectionTitle;

  private ItemRailSectionBinding(@NonNull LinearLayout rootView, @NonNull Button btnPick,
      @NonNull Button btnSeeAll, @NonNull RecyclerView rvRail, @NonNull TextView tvSectionTitle) {
    this.rootView = rootView;
    this.btnPick = btnPick;
    this.btnSeeAll = btnSeeAll;
    this.rvRail = rvRail;
    this.tvSectionTitle = tvSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRailSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRailSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it. Attaching is always left
    // to the addView below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_rail_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRailSectionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, and the first null breaks out of this labeled block with id
    // set to that view's id. For example, if btnSeeAll is missing, id is R.id.btnSeeAll and
    // btnPick's lookup has already passed.
    missingId: {
      id = R.id.btnPick;
      Button btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
        break missingId;
      }

      id = R.id.btnSeeAll;
      Button btnSeeAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSeeAll == null) {
        break missingId;
      }

      id = R.id.rvRail;
      RecyclerView rvRail = ViewBindings.findChildViewById(rootView, id);
      if (rvRail == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      // The cast requires the layout root itself to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemRailSectionBinding((LinearLayout) rootView, btnPick, btnSeeAll, rvRail,
          tvSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
