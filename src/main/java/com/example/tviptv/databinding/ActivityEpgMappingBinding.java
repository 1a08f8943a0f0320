/*
 * Collects the ten views of the activity_epg_mapping layout into final fields of one holder: three
 * buttons, one text field, two RecyclerViews and four TextViews. Both inflate overloads end in
 * bind, which looks each view up by id under the root and throws on the first that is absent.
 * Otherwise it passes all ten to the private constructor along with the root cast to LinearLayout.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Distinct from ActivityEpgMappingsBinding, which is tied to a different layout resource and holds
 * a different set of views.
 */
public final class ActivityEpgMappingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final AppCompatEditText etSearch;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final RecyclerView rvSources;

  @NonNull
  public final TextView tvChannel;

  @NonNull
  public final TextView tvCurrent;

  @NonNull
  public final TextView tvResultsTitle;

  @NonNull
  public final TextView tvStatus;

  /**
   * Only bind calls this, so each argument has already been checked non-null.
   */
  private ActivityEpgMappingBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnRefresh, @NonNull Button btnSearch, @NonNull AppCompatEditText etSearch,
      @NonNull RecyclerView rvResults, @NonNull RecyclerView rvSources, @NonNull TextView tvChannel,
      @NonNull TextView tvCurrent, @NonNull TextView tvResultsTitle, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRefresh = btnRefresh;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.rvResults = rvResults;
    this.rvSources = rvSources;
    this.tvChannel = tvChannel;
    this.tvCurrent = tvCurrent;
    this.tvResultsTitle = tvResultsTitle;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpgMappingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpgMappingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root. A passed parent
    // only supplies layout params unless attachToParent asks for addView below, which then
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_epg_mapping, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpgMappingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookups run top to bottom in field order. If both btnSearch and tvStatus were missing, the
    // exception would name btnSearch, the first miss, and tvStatus would never be checked.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.etSearch;
      AppCompatEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.rvSources;
      RecyclerView rvSources = ViewBindings.findChildViewById(rootView, id);
      if (rvSources == null) {
        break missingId;
      }

      id = R.id.tvChannel;
      TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvChannel == null) {
        break missingId;
      }

      id = R.id.tvCurrent;
      TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent == null) {
        break missingId;
      }

      id = R.id.tvResultsTitle;
      TextView tvResultsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultsTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only after all ten views are found. The cast of rootView to LinearLayout throws
      // ClassCastException if bind was given a different root.
      return new ActivityEpgMappingBinding((LinearLayout) rootView, btnClose, btnRefresh, btnSearch,
          etSearch, rvResults, rvSources, tvChannel, tvCurrent, tvResultsTitle, tvStatus);
    }
    // The id left from the last check is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
