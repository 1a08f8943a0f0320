/*
 * Binds the activity_player layout: a RelativeLayout root, a CustomPlayerView, a top bar layout,
 * title, clock and battery text, a progress bar, and image and text controls for back, lock, media
 * info, resize, audio and subtitles. bind finds each view by id and throws on the first one that
 * is absent. The root serves both as the value of getRoot and as the playerRoot field.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;
import com.example.tviptv.player.ui.CustomPlayerView;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnAudio;

  @NonNull
  public final TextView btnSubtitles;

  @NonNull
  public final ImageView exoResize;

  @NonNull
  public final ImageView ivBackPlayer;

  @NonNull
  public final ImageView ivBatteryInfo;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView ivMediaInfo;

  @NonNull
  public final ProgressBar pbPlayer;

  /**
   * Holds the same object as rootView, so getRoot() and playerRoot are interchangeable.
   */
  @NonNull
  public final RelativeLayout playerRoot;

  @NonNull
  public final RelativeLayout playerTopBar;

  /**
   * Typed as the app's CustomPlayerView, so the layout must declare that class for this id, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CustomPlayerView playerView;

  @NonNull
  public final TextView tvBatteryPct;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvPlayerTitle;

  /**
   * Only bind calls this. Parameters follow field order, and several share a type (TextView,
   * ImageView, RelativeLayout), so a swapped argument would compile and wire the wrong view.
   */
  private ActivityPlayerBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnAudio,
      @NonNull TextView btnSubtitles, @NonNull ImageView exoResize,
      @NonNull ImageView ivBackPlayer, @NonNull ImageView ivBatteryInfo, @NonNull ImageView ivLock,
      @NonNull ImageView ivMediaInfo, @NonNull ProgressBar pbPlayer,
      @NonNull RelativeLayout playerRoot, @NonNull RelativeLayout playerTopBar,
      @NonNull CustomPlayerView playerView, @NonNull TextView tvBatteryPct,
      @NonNull TextView tvClock, @NonNull TextView tvPlayerTitle) {
    this.rootView = rootView;
    this.btnAudio = btnAudio;
    this.btnSubtitles = btnSubtitles;
    this.exoResize = exoResize;
    this.ivBackPlayer = ivBackPlayer;
    this.ivBatteryInfo = ivBatteryInfo;
    this.ivLock = ivLock;
    this.ivMediaInfo = ivMediaInfo;
    this.pbPlayer = pbPlayer;
    this.playerRoot = playerRoot;
    this.playerTopBar = playerTopBar;
    this.playerView = playerView;
    this.tvBatteryPct = tvBatteryPct;
    this.tvClock = tvClock;
    this.tvPlayerTitle = tvPlayerTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root by hand so that bind receives the layout root. With
    // attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view by id and builds the binding only if all of them exist. A failed
   * lookup leaves the labeled block with id still set to that view's id, so the message names the
   * first missing view.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnAudio;
      TextView btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      TextView btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.exoResize;
      ImageView exoResize = ViewBindings.findChildViewById(rootView, id);
      if (exoResize == null) {
        break missingId;
      }

      id = R.id.ivBackPlayer;
      ImageView ivBackPlayer = ViewBindings.findChildViewById(rootView, id);
      if (ivBackPlayer == null) {
        break missingId;
      }

      id = R.id.ivBatteryInfo;
      ImageView ivBatteryInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivBatteryInfo == null) {
        break missingId;
      }

      id = R.id.ivLock;
      ImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.ivMediaInfo;
      ImageView ivMediaInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaInfo == null) {
        break missingId;
      }

      id = R.id.pbPlayer;
      ProgressBar pbPlayer = ViewBindings.findChildViewById(rootView, id);
      if (pbPlayer == null) {
        break missingId;
      }

      // The root layout itself is the playerRoot view.
      RelativeLayout playerRoot = (RelativeLayout) rootView;

      // playerRoot is taken from rootView directly rather than searched for. The lookup helper
      // searches only the children of rootView and would not match the root itself, so playerRoot
      // never triggers the missing-id path.
      id = R.id.playerTopBar;
      RelativeLayout playerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (playerTopBar == null) {
        break missingId;
      }

      id = R.id.playerView;
      CustomPlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvBatteryPct;
      TextView tvBatteryPct = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryPct == null) {
        break missingId;
      }

      id = R.id.tvClock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      return new ActivityPlayerBinding((RelativeLayout) rootView, btnAudio, btnSubtitles,
          exoResize, ivBackPlayer, ivBatteryInfo, ivLock, ivMediaInfo, pbPlayer, playerRoot,
          playerTopBar, playerView, tvBatteryPct, tvClock, tvPlayerTitle);
    }
    // Reached only by a break; converts the failed id to its resource name. For example, an absent
    // clock gives a message ending in com.example.tviptv:id/tvClock.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
