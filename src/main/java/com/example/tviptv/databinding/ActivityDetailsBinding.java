package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Typed references to every view with an id in activity_details, whose root is a FrameLayout.
 * Instances are built only through bind, so no field is null.
 */
public final class ActivityDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnFavorite;

  @NonNull
  public final Button btnPrimary;

  @NonNull
  public final Button btnWatched;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final ScrollView svOverview;

  @NonNull
  public final TextView tvGenre;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvOverview;

  @NonNull
  public final TextView tvTitle;

  private ActivityDetailsBinding(@NonNull FrameLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnFavorite, @NonNull Button btnPrimary, @NonNull Button btnWatched,
      @NonNull ImageView ivPoster, @NonNull ScrollView svOverview, @NonNull TextView tvGenre,
      @NonNull TextView tvMeta, @NonNull TextView tvOverview, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFavorite = btnFavorite;
    this.btnPrimary = btnPrimary;
    this.btnWatched = btnWatched;
    this.ivPoster = ivPoster;
    this.svOverview = svOverview;
    this.tvGenre = tvGenre;
    this.tvMeta = tvMeta;
    this.tvOverview = tvOverview;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the inflated root, not parent. Passing
    // attachToParent as true with a null parent throws NullPointerException on addView.
    View root = inflater.inflate(R.layout.activity_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // Views are looked up in field order. The first missing id ends the block and is the one
    // reported, even if later ids are also missing.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      Button btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnPrimary;
      Button btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btnWatched;
      Button btnWatched = ViewBindings.findChildViewById(rootView, id);
      if (btnWatched == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.svOverview;
      ScrollView svOverview = ViewBindings.findChildViewById(rootView, id);
      if (svOverview == null) {
        break missingId;
      }

      id = R.id.tvGenre;
      TextView tvGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvGenre == null) {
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

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the supplied root is not a FrameLayout.
      return new ActivityDetailsBinding((FrameLayout) rootView, btnBack, btnFavorite, btnPrimary,
          btnWatched, ivPoster, svOverview, tvGenre, tvMeta, tvOverview, tvTitle);
    }
    // Turns the numeric id into its resource name so the message points to the entry in the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
