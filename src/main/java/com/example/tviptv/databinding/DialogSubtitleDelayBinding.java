/*
 * Holds typed references to the subtitle delay dialog's root LinearLayout and its two TextView
 * buttons, the delayControl container and the direction and value labels. inflate builds
 * R.layout.dialog_subtitle_delay and hands it to bind, which looks up each child by ID in order
 * and fails with a NullPointerException naming the first one absent.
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

public final class DialogSubtitleDelayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDelayEarlier;

  @NonNull
  public final TextView btnDelayLater;

  @NonNull
  public final LinearLayout delayControl;

  @NonNull
  public final TextView tvDelayDirection;

  @NonNull
  public final TextView tvDelayValue;

  /**
   * Reachable only from bind, after every argument has been checked for null.
   */
  private DialogSubtitleDelayBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDelayEarlier, @NonNull TextView btnDelayLater,
      @NonNull LinearLayout delayControl, @NonNull TextView tvDelayDirection,
      @NonNull TextView tvDelayValue) {
    this.rootView = rootView;
    this.btnDelayEarlier = btnDelayEarlier;
    this.btnDelayLater = btnDelayLater;
    this.delayControl = delayControl;
    this.tvDelayDirection = tvDelayDirection;
    this.tvDelayValue = tvDelayValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubtitleDelayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubtitleDelayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; attaching happens through addView when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_subtitle_delay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubtitleDelayBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id still set to that view's ID; a layout lacking
    // btnDelayLater, for example, leaves id at R.id.btnDelayLater, and the remaining three IDs are
    // never searched.
    missingId: {
      id = R.id.btnDelayEarlier;
      TextView btnDelayEarlier = ViewBindings.findChildViewById(rootView, id);
      if (btnDelayEarlier == null) {
        break missingId;
      }

      id = R.id.btnDelayLater;
      TextView btnDelayLater = ViewBindings.findChildViewById(rootView, id);
      if (btnDelayLater == null) {
        break missingId;
      }

      id = R.id.delayControl;
      LinearLayout delayControl = ViewBindings.findChildViewById(rootView, id);
      if (delayControl == null) {
        break missingId;
      }

      id = R.id.tvDelayDirection;
      TextView tvDelayDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvDelayDirection == null) {
        break missingId;
      }

      id = R.id.tvDelayValue;
      TextView tvDelayValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDelayValue == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a LinearLayout throws
      // ClassCastException here even after every child was found.
      return new DialogSubtitleDelayBinding((LinearLayout) rootView, btnDelayEarlier, btnDelayLater,
          delayControl, tvDelayDirection, tvDelayValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
