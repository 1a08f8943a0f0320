/*
 * Wraps one item_poster view tree in a typed holder with the poster image, progress bar, watched
 * badge and four text views. inflate creates the views and hands the root to bind, which looks up
 * each of the seven children by id in a fixed order; the holder is built only when all seven
 * exist, and otherwise binding stops at the first absent id and throws with that id's resource
 * name. Callers then update a card through these fields without searching the tree again.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_poster layout, a card whose poster, watched badge and progress bar share one
 * FrameLayout above the text rows.
 */
public final class ItemPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final ProgressBar posterProgress;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvOverview;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWatchedBadge;

  private ItemPosterBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPoster,
      @NonNull ProgressBar posterProgress, @NonNull TextView tvMeta, @NonNull TextView tvOverview,
      @NonNull TextView tvRating, @NonNull TextView tvTitle, @NonNull TextView tvWatchedBadge) {
    this.rootView = rootView;
    this.ivPoster = ivPoster;
    this.posterProgress = posterProgress;
    this.tvMeta = tvMeta;
    this.tvOverview = tvOverview;
    this.tvRating = tvRating;
    this.tvTitle = tvTitle;
    this.tvWatchedBadge = tvWatchedBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so the inflater returns the layout's own root rather than
    // parent; attaching is done explicitly just below, and only then must parent be non-null.
    View root = inflater.inflate(R.layout.item_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id, so breaking out of this block leaves id at the view that
    // could not be found; if tvOverview were absent, for instance, the error would name it even
    // though ivPoster, posterProgress and tvMeta were found.
    missingId: {
      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.posterProgress;
      ProgressBar posterProgress = ViewBindings.findChildViewById(rootView, id);
      if (posterProgress == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvOverview;
      TextView tvOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvOverview == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWatchedBadge;
      TextView tvWatchedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchedBadge == null) {
        break missingId;
      }

      // Argument order matches the constructor, and the cast requires a LinearLayout root.
      return new ItemPosterBinding((LinearLayout) rootView, ivPoster, posterProgress, tvMeta,
          tvOverview, tvRating, tvTitle, tvWatchedBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
