/*
 * Binds the layout R.layout.activity_episodes, whose root is a LinearLayout, to typed references:
 * one search field, two RecyclerViews and four TextViews. Both inflate overloads build the view
 * tree and pass its root to bind, and callers that already hold an inflated tree can call bind
 * directly. bind looks up each child by id in a fixed order and creates the binding only when
 * every lookup succeeds. The fields are final and set once, so a returned binding always holds a
 * complete set of views.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityEpisodesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText etSearch;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvSeasons;

  @NonNull
  public final TextView tvEmptyEpisodes;

  @NonNull
  public final TextView tvEpisodeCount;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvSeasonTitle;

  /**
   * Private, so bind is the only way to get an instance, and bind calls it only after every
   * argument was found.
   */
  private ActivityEpisodesBinding(@NonNull LinearLayout rootView, @NonNull AppCompatEditText etSearch,
      @NonNull RecyclerView rv, @NonNull RecyclerView rvSeasons, @NonNull TextView tvEmptyEpisodes,
      @NonNull TextView tvEpisodeCount, @NonNull TextView tvHeader,
      @NonNull TextView tvSeasonTitle) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.rv = rv;
    this.rvSeasons = rvSeasons;
    this.tvEmptyEpisodes = tvEmptyEpisodes;
    this.tvEpisodeCount = tvEpisodeCount;
    this.tvHeader = tvHeader;
    this.tvSeasonTitle = tvSeasonTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root from the parent's
    // layout params without adding it. The addView below attaches it only on request, and that
    // step needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_episodes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpisodesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.etSearch;
      // findChildViewById searches below rootView, so a root that itself carries this id does not
      // satisfy the lookup.
      AppCompatEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.rvSeasons;
      RecyclerView rvSeasons = ViewBindings.findChildViewById(rootView, id);
      if (rvSeasons == null) {
        break missingId;
      }

      id = R.id.tvEmptyEpisodes;
      TextView tvEmptyEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyEpisodes == null) {
        break missingId;
      }

      id = R.id.tvEpisodeCount;
      TextView tvEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeCount == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tvSeasonTitle;
      TextView tvSeasonTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonTitle == null) {
        break missingId;
      }

      // The cast assumes the bound root is a LinearLayout. A root of another type fails here with
      // ClassCastException even when all seven children exist.
      return new ActivityEpisodesBinding((LinearLayout) rootView, etSearch, rv, rvSeasons,
          tvEmptyEpisodes, tvEpisodeCount, tvHeader, tvSeasonTitle);
    }
    // This line runs only after a break, and id still holds the failed lookup. If both rv and
    // tvHeader were absent, the message names rv, in the package:type/entry form that
    // getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
