/*
 * Wraps the inflated item_row view tree and exposes its progress bar and three text views as
 * fields. inflate creates the tree without letting the inflater attach it, optionally adds it to
 * the parent, and passes it to bind. bind resolves every child by id before the object exists, so
 * a built binding never holds a null view.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_row layout, a generic list row with title, subtitle, status badge and progress.
 */
public final class ItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar rowProgress;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemRowBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar rowProgress,
      @NonNull TextView statusBadge, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.rowProgress = rowProgress;
    this.statusBadge = statusBadge;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against parent with attach set to false keeps its layout params. The explicit
    // addView then does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRowBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the most recent lookup, so the exception below names the first missing view
    // in the order rowProgress, statusBadge, subtitle, title.
    missingId: {
      id = R.id.rowProgress;
      ProgressBar rowProgress = ViewBindings.findChildViewById(rootView, id);
      if (rowProgress == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemRowBinding((LinearLayout) rootView, rowProgress, statusBadge, subtitle, title);
    }
    // Resolves the numeric id to its resource name for the message, for example one ending in
    // id/subtitle when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
