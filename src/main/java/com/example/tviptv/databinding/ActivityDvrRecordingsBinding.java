/*
 * Gives typed access to the two views of the activity_dvr_recordings layout, a RecyclerView and a
 * TextView under a LinearLayout root. inflate creates the tree and passes its root to bind, which
 * finds both views by id and throws, naming the first one that is absent. Only when both are found
 * is the holder built.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityDvrRecordingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvRecordings;

  @NonNull
  public final TextView tvEmpty;

  private ActivityDvrRecordingsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvRecordings, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.rvRecordings = rvRecordings;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDvrRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDvrRecordingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so that inflate returns it and not parent. It is attached
    // afterward only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_dvr_recordings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDvrRecordingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Traced case: if rvRecordings is found but tvEmpty is not, id ends as R.id.tvEmpty, the found
    // RecyclerView is discarded, and the exception names tvEmpty.
    missingId: {
      id = R.id.rvRecordings;
      RecyclerView rvRecordings = ViewBindings.findChildViewById(rootView, id);
      if (rvRecordings == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new ActivityDvrRecordingsBinding((LinearLayout) rootView, rvRecordings, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
