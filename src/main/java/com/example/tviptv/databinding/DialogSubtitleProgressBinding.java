/*
 * Binds the subtitle progress dialog's root LinearLayout and its single message TextView; inflate
 * builds R.layout.dialog_subtitle_progress and bind checks that the message view is present before
 * creating the instance.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class DialogSubtitleProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSubtitleProgressMessage;

  private DialogSubtitleProgressBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvSubtitleProgressMessage) {
    this.rootView = rootView;
    this.tvSubtitleProgressMessage = tvSubtitleProgressMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubtitleProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubtitleProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the explicit addView does it instead, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_subtitle_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubtitleProgressBinding bind(@NonNull View rootView) {
    int id;
    // With one lookup, the only way out of this block without returning is a missing
    // tvSubtitleProgressMessage, which is then named in the exception below.
    missingId: {
      id = R.id.tvSubtitleProgressMessage;
      TextView tvSubtitleProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitleProgressMessage == null) {
        break missingId;
      }

      return new DialogSubtitleProgressBinding((LinearLayout) rootView, tvSubtitleProgressMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
