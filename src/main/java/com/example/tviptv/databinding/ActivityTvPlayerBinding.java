/*
 * Wraps the TV player screen's view tree in one object holding typed references to the root and
 * its named children, so callers reach each widget without repeated lookups. A caller either calls
 * inflate, which builds R.layout.activity_tv_player and passes the result to bind, or calls bind
 * directly on a view tree it already has. bind resolves the child IDs in a fixed order and hands
 * them all to the private constructor, so an instance exists only when every required view was
 * found. The first absent ID stops the lookup and is named in a NullPointerException.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityTvPlayerBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot; bind casts it to
   * FrameLayout, so a root of another type fails there.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout channelOverlay;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final RecyclerView rvChannels;

  @NonNull
  public final RecyclerView rvGuideEpg;

  @NonNull
  public final LinearLayout transportControls;

  @NonNull
  public final TextView tvChannelNumber;

  @NonNull
  public final TextView tvChannelTitle;

  @NonNull
  public final TextView tvDvrCountdown;

  @NonNull
  public final TextView tvEpgLater;

  @NonNull
  public final TextView tvEpgNext;

  @NonNull
  public final TextView tvEpgNow;

  @NonNull
  public final TextView tvEpgOffset;

  @NonNull
  public final TextView tvGuideEmpty;

  /**
   * Same object as rootView: bind assigns the cast root here instead of searching for a child, so
   * tvPlayerRoot and getRoot() return one instance.
   */
  @NonNull
  public final FrameLayout tvPlayerRoot;

  @NonNull
  public final TextView tvRecordingIndicator;

  @NonNull
  public final TextView tvTimeshiftStatus;

  @NonNull
  public final TextView zapNumber;

  @NonNull
  public final LinearLayout zapOverlay;

  @NonNull
  public final TextView zapStatus;

  @NonNull
  public final TextView zapTitle;

  /**
   * Private, so bind is the only way to build an instance; it receives views that bind has already
   * checked for null and stores them unchanged in final fields.
   */
  private ActivityTvPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout channelOverlay, @NonNull PlayerView playerView,
      @NonNull RecyclerView rvChannels, @NonNull RecyclerView rvGuideEpg,
      @NonNull LinearLayout transportControls,
      @NonNull TextView tvChannelNumber, @NonNull TextView tvChannelTitle,
      @NonNull TextView tvDvrCountdown, @NonNull TextView tvEpgLater, @NonNull TextView tvEpgNext,
      @NonNull TextView tvEpgNow, @NonNull TextView tvEpgOffset, @NonNull TextView tvGuideEmpty,
      @NonNull FrameLayout tvPlayerRoot, @NonNull TextView tvRecordingIndicator,
      @NonNull TextView tvTimeshiftStatus, @NonNull TextView zapNumber,
      @NonNull LinearLayout zapOverlay, @NonNull TextView zapStatus, @NonNull TextView zapTitle) {
    this.rootView = rootView;
    this.channelOverlay = channelOverlay;
    this.playerView = playerView;
    this.rvChannels = rvChannels;
    this.rvGuideEpg = rvGuideEpg;
    this.transportControls = transportControls;
    this.tvChannelNumber = tvChannelNumber;
    this.tvChannelTitle = tvChannelTitle;
    this.tvDvrCountdown = tvDvrCountdown;
    this.tvEpgLater = tvEpgLater;
    this.tvEpgNext = tvEpgNext;
    this.tvEpgNow = tvEpgNow;
    this.tvEpgOffset = tvEpgOffset;
    this.tvGuideEmpty = tvGuideEmpty;
    this.tvPlayerRoot = tvPlayerRoot;
    this.tvRecordingIndicator = tvRecordingIndicator;
    this.tvTimeshiftStatus = tvTimeshiftStatus;
    this.zapNumber = zapNumber;
    this.zapOverlay = zapOverlay;
    this.zapStatus = zapStatus;
    this.zapTitle = zapTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true: the inflater still uses parent to build
    // layout params, attaching is done by the explicit addView below, and bind then runs on the
    // same root either way.
    View root = inflater.inflate(R.layout.activity_tv_player, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvPlayerBinding bind(@NonNull View rootView) {
    // id holds the ID of the lookup in progress, so when a lookup fails the code after the labeled
    // block can name exactly that view.
    int id;
    // Each lookup that returns null leaves this block with break; reaching the return at its end
    // means all were found. For example, if channelOverlay and playerView exist but rvChannels
    // does not, the block exits with id set to R.id.rvChannels and no later IDs are tried.
    missingId: {
      id = R.id.channelOverlay;
      // ViewBindings.findChildViewById searches below rootView and returns null when the ID is
      // absent; the result is typed by the variable it is assigned to, so a view of the wrong
      // class fails with ClassCastException rather than the missing-ID path.
      LinearLayout channelOverlay = ViewBindings.findChildViewById(rootView, id);
      if (channelOverlay == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.rvChannels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.rvGuideEpg;
      RecyclerView rvGuideEpg = ViewBindings.findChildViewById(rootView, id);
      if (rvGuideEpg == null) {
        break missingId;
      }

      id = R.id.transportControls;
      LinearLayout transportControls = ViewBindings.findChildViewById(rootView, id);
      if (transportControls == null) {
        break missingId;
      }

      id = R.id.tvChannelNumber;
      TextView tvChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNumber == null) {
        break missingId;
      }

      id = R.id.tvChannelTitle;
      TextView tvChannelTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelTitle == null) {
        break missingId;
      }

      id = R.id.tvDvrCountdown;
      TextView tvDvrCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvDvrCountdown == null) {
        break missingId;
      }

      id = R.id.tvEpgLater;
      TextView tvEpgLater = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgLater == null) {
        break missingId;
      }

      id = R.id.tvEpgNext;
      TextView tvEpgNext = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNext == null) {
        break missingId;
      }

      id = R.id.tvEpgNow;
      TextView tvEpgNow = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNow == null) {
        break missingId;
      }

      id = R.id.tvEpgOffset;
      TextView tvEpgOffset = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgOffset == null) {
        break missingId;
      }

      id = R.id.tvGuideEmpty;
      TextView tvGuideEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideEmpty == null) {
        break missingId;
      }

      // Taken from rootView itself with no lookup or null check, so it cannot trigger the
      // missing-ID path and leaves id unchanged; a root that is not a FrameLayout throws
      // ClassCastException here instead.
      FrameLayout tvPlayerRoot = (FrameLayout) rootView;

      id = R.id.tvRecordingIndicator;
      TextView tvRecordingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingIndicator == null) {
        break missingId;
      }

      id = R.id.tvTimeshiftStatus;
      TextView tvTimeshiftStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeshiftStatus == null) {
        break missingId;
      }

      id = R.id.zapNumber;
      TextView zapNumber = ViewBindings.findChildViewById(rootView, id);
      if (zapNumber == null) {
        break missingId;
      }

      id = R.id.zapOverlay;
      LinearLayout zapOverlay = ViewBindings.findChildViewById(rootView, id);
      if (zapOverlay == null) {
        break missingId;
      }

      id = R.id.zapStatus;
      TextView zapStatus = ViewBindings.findChildViewById(rootView, id);
      if (zapStatus == null) {
        break missingId;
      }

      id = R.id.zapTitle;
      TextView zapTitle = ViewBindings.findChildViewById(rootView, id);
      if (zapTitle == null) {
        break missingId;
      }

      return new ActivityTvPlayerBinding((FrameLayout) rootView, channelOverlay, playerView,
          rvChannels, rvGuideEpg, transportControls, tvChannelNumber, tvChannelTitle, tvDvrCountdown, tvEpgLater,
          tvEpgNext, tvEpgNow, tvEpgOffset, tvGuideEmpty, tvPlayerRoot, tvRecordingIndicator,
          tvTimeshiftStatus, zapNumber, zapOverlay, zapStatus, zapTitle);
    }
    // Reached only through a break; getResourceName turns the integer ID into its
    // package:type/name form, which is appended to the fixed message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
