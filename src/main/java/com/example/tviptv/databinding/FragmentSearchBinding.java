/*
 * Binds the fragment_search layout to typed references for its root and each named child view.
 * Either inflate overload builds the view tree and hands its root to bind, which looks every child
 * up by id, leaves at the first one not found, and otherwise passes them all to the private
 * constructor. The result exposes the views as final public fields plus getRoot and holds no other
 * state, so each newly inflated tree needs its own binding.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class FragmentSearchBinding implements ViewBinding {
  /**
   * The root is narrowed to LinearLayout by a cast in bind, so a layout whose root is another
   * class throws ClassCastException there, after every child was found.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnExecuteSearch;

  @NonNull
  public final TextView btnSearchMovies;

  @NonNull
  public final TextView btnSearchSeries;

  @NonNull
  public final TextView btnSearchTv;

  @NonNull
  public final AppCompatEditText etProviderSearch;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final LinearLayout searchInputRow;

  @NonNull
  public final LinearLayout searchModeRow;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final TextView tvSearchEmpty;

  @NonNull
  public final TextView tvSearchStatus;

  /**
   * Parameters follow the same alphabetical order as the fields and the lookups in bind; many
   * share the TextView type, so a swapped argument still compiles but binds the wrong view.
   */
  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull TextView btnExecuteSearch,
      @NonNull TextView btnSearchMovies, @NonNull TextView btnSearchSeries,
      @NonNull TextView btnSearchTv, @NonNull AppCompatEditText etProviderSearch,
      @NonNull RecyclerView rvSearchResults, @NonNull LinearLayout searchInputRow,
      @NonNull LinearLayout searchModeRow, @NonNull ProgressBar searchProgress,
      @NonNull TextView tvSearchEmpty, @NonNull TextView tvSearchStatus) {
    this.rootView = rootView;
    this.btnExecuteSearch = btnExecuteSearch;
    this.btnSearchMovies = btnSearchMovies;
    this.btnSearchSeries = btnSearchSeries;
    this.btnSearchTv = btnSearchTv;
    this.etProviderSearch = etProviderSearch;
    this.rvSearchResults = rvSearchResults;
    this.searchInputRow = searchInputRow;
    this.searchModeRow = searchModeRow;
    this.searchProgress = searchProgress;
    this.tvSearchEmpty = tvSearchEmpty;
    this.tvSearchStatus = tvSearchStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root rather than the parent, while
    // a non-null parent still supplies the root's layout params; when attachToParent is true,
    // parent must be non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first missing one is reported by its resource name.
    int id;
    // Each break leaves id naming the view that was not found; lookups run alphabetically, so if
    // both etProviderSearch and tvSearchStatus are absent, only etProviderSearch is reported.
    missingId: {
      id = R.id.btnExecuteSearch;
      TextView btnExecuteSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnExecuteSearch == null) {
        break missingId;
      }

      id = R.id.btnSearchMovies;
      TextView btnSearchMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchMovies == null) {
        break missingId;
      }

      id = R.id.btnSearchSeries;
      TextView btnSearchSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchSeries == null) {
        break missingId;
      }

      id = R.id.btnSearchTv;
      TextView btnSearchTv = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchTv == null) {
        break missingId;
      }

      id = R.id.etProviderSearch;
      // The found view is cast to the declared type on assignment, so a plain EditText with this
      // id throws ClassCastException instead of taking the missing-view path.
      AppCompatEditText etProviderSearch = ViewBindings.findChildViewById(rootView, id);
      if (etProviderSearch == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.searchInputRow;
      LinearLayout searchInputRow = ViewBindings.findChildViewById(rootView, id);
      if (searchInputRow == null) {
        break missingId;
      }

      id = R.id.searchModeRow;
      LinearLayout searchModeRow = ViewBindings.findChildViewById(rootView, id);
      if (searchModeRow == null) {
        break missingId;
      }

      id = R.id.searchProgress;
      ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.tvSearchEmpty;
      TextView tvSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchEmpty == null) {
        break missingId;
      }

      id = R.id.tvSearchStatus;
      TextView tvSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchStatus == null) {
        break missingId;
      }

      return new FragmentSearchBinding((LinearLayout) rootView, btnExecuteSearch, btnSearchMovies,
          btnSearchSeries, btnSearchTv, etProviderSearch, rvSearchResults, searchInputRow,
          searchModeRow, searchProgress, tvSearchEmpty, tvSearchStatus);
    }
    // getResourceName gives the full package:type/entry form, e.g. a name ending in
    // id/tvSearchEmpty; throwing rather than returning null means callers never get a partial
    // binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
