/*
 * Wraps the vertical media row layout, giving typed fields for its number, poster image, title and
 * metadata views plus the LinearLayout root. inflate builds the tree, optionally attaches it to
 * the parent, and delegates to bind. bind finds each child by id in the order meta, number,
 * poster, title and throws NullPointerException naming the first one absent.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_vertical_media_row layout: number, poster, then title and metadata.
 */
public final class ItemVerticalMediaRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final TextView itemNumber;

  @NonNull
  public final ImageView itemPoster;

  @NonNull
  public final TextView itemTitle;

  private ItemVerticalMediaRowBinding(@NonNull LinearLayout rootView, @NonNull TextView itemMeta,
      @NonNull TextView itemNumber, @NonNull ImageView itemPoster, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemMeta = itemMeta;
    this.itemNumber = itemNumber;
    this.itemPoster = itemPoster;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVerticalMediaRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVerticalMediaRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root from the parent's layout params
    // without adding it. The addView below needs parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_vertical_media_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVerticalMediaRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.itemMeta;
      TextView itemMeta = ViewBindings.findChildViewById(rootView, id);
      if (itemMeta == null) {
        break missingId;
      }

      id = R.id.itemNumber;
      TextView itemNumber = ViewBindings.findChildViewById(rootView, id);
      if (itemNumber == null) {
        break missingId;
      }

      id = R.id.itemPoster;
      // The lookup is typed by the assignment, so a child with this id that is not an ImageView
      // fails with ClassCastException rather than the missing-id error.
      ImageView itemPoster = ViewBindings.findChildViewById(rootView, id);
      if (itemPoster == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      return new ItemVerticalMediaRowBinding((LinearLayout) rootView, itemMeta, itemNumber,
          itemPoster, itemTitle);
    }
    // Reached only through a break, so id is the first unresolved lookup. For example, a missing
    // poster yields a message naming itemPoster's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
