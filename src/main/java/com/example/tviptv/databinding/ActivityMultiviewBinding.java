/*
 * Binds the activity_multiview layout: a LinearLayout root, a bottomRow LinearLayout and four tile
 * views, each wrapped in its own ItemMultiviewTileBinding. bind finds each tile's root view by id
 * and binds it before moving to the next, so the result holds four nested bindings next to the
 * plain view field.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityMultiviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomRow;

  /**
   * Nested binding for an included tile; reach the tile's views through this object rather than
   * through the parent's fields.
   */
  @NonNull
  public final ItemMultiviewTileBinding tileFour;

  @NonNull
  public final ItemMultiviewTileBinding tileOne;

  @NonNull
  public final ItemMultiviewTileBinding tileThree;

  @NonNull
  public final ItemMultiviewTileBinding tileTwo;

  private ActivityMultiviewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomRow,
      @NonNull ItemMultiviewTileBinding tileFour, @NonNull ItemMultiviewTileBinding tileOne,
      @NonNull ItemMultiviewTileBinding tileThree, @NonNull ItemMultiviewTileBinding tileTwo) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.tileFour = tileFour;
    this.tileOne = tileOne;
    this.tileThree = tileThree;
    this.tileTwo = tileTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added to parent by hand, so bind gets the layout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order bottomRow, tileFour, tileOne, tileThree, tileTwo. When several
    // tiles are missing, the error names the first in this order, not tileOne.
    missingId: {
      id = R.id.bottomRow;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.tileFour;
      View tileFour = ViewBindings.findChildViewById(rootView, id);
      if (tileFour == null) {
        break missingId;
      }
      // The tile is bound as soon as its view is found, before the next tile is looked up.
      ItemMultiviewTileBinding binding_tileFour = ItemMultiviewTileBinding.bind(tileFour);

      id = R.id.tileOne;
      View tileOne = ViewBindings.findChildViewById(rootView, id);
      if (tileOne == null) {
        break missingId;
      }
      ItemMultiviewTileBinding binding_tileOne = ItemMultiviewTileBinding.bind(tileOne);

      id = R.id.tileThree;
      View tileThree = ViewBindings.findChildViewById(rootView, id);
      if (tileThree == null) {
        break missingId;
      }
      ItemMultiviewTileBinding binding_tileThree = ItemMultiviewTileBinding.bind(tileThree);

      id = R.id.tileTwo;
      View tileTwo = ViewBindings.findChildViewById(rootView, id);
      if (tileTwo == null) {
        break missingId;
      }
      ItemMultiviewTileBinding binding_tileTwo = ItemMultiviewTileBinding.bind(tileTwo);

      // rootView must be a LinearLayout; any other root fails here with ClassCastException, after
      // all lookups have succeeded.
      return new ActivityMultiviewBinding((LinearLayout) rootView, bottomRow, binding_tileFour,
          binding_tileOne, binding_tileThree, binding_tileTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
