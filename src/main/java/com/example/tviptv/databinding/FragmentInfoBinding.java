/*
 * Collects typed references to the info screen's ScrollView root and its named children: the logo
 * views, two buttons, the deviceStatsPanel, telegramPanel and updatePanel containers, the build,
 * version, count and update text fields and the update ProgressBar. inflate builds
 * R.layout.fragment_info and passes it to bind, which looks up each child in a fixed order, stops
 * at the first absent ID and reports it in a NullPointerException. Only bind calls the private
 * constructor, so a returned instance has every field set to a found view. infoScroll is the root
 * itself, not a child.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class FragmentInfoBinding implements ViewBinding {
  /**
   * Private root; bind requires it to be a ScrollView because it is cast, not looked up.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as plain View, so any widget class carrying this ID satisfies the lookup.
   */
  @NonNull
  public final View brandLogoGlow;

  @NonNull
  public final Button btnTelegram;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final ImageView deltaBrandLogo;

  @NonNull
  public final LinearLayout deviceStatsPanel;

  @NonNull
  public final ImageView imgTelegramQr;

  /**
   * Same instance as rootView, set from the cast root in bind.
   */
  @NonNull
  public final ScrollView infoScroll;

  @NonNull
  public final LinearLayout telegramPanel;

  @NonNull
  public final TextView tvBuildAuthenticity;

  @NonNull
  public final TextView tvBuildCertificate;

  @NonNull
  public final TextView tvInfoVersion;

  @NonNull
  public final TextView tvInstalledDevices;

  @NonNull
  public final TextView tvOnlineUsers;

  @NonNull
  public final TextView tvUpdateNotes;

  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final LinearLayout updatePanel;

  @NonNull
  public final ProgressBar updateProgress;

  /**
   * Stores the checked views unchanged; rootView and infoScroll receive the same ScrollView from
   * bind.
   */
  private FragmentInfoBinding(@NonNull ScrollView rootView, @NonNull View brandLogoGlow,
      @NonNull Button btnTelegram, @NonNull Button btnUpdate, @NonNull ImageView deltaBrandLogo,
      @NonNull LinearLayout deviceStatsPanel, @NonNull ImageView imgTelegramQr,
      @NonNull ScrollView infoScroll, @NonNull LinearLayout telegramPanel,
      @NonNull TextView tvBuildAuthenticity, @NonNull TextView tvBuildCertificate,
      @NonNull TextView tvInfoVersion, @NonNull TextView tvInstalledDevices,
      @NonNull TextView tvOnlineUsers, @NonNull TextView tvUpdateNotes,
      @NonNull TextView tvUpdateStatus, @NonNull LinearLayout updatePanel,
      @NonNull ProgressBar updateProgress) {
    this.rootView = rootView;
    this.brandLogoGlow = brandLogoGlow;
    this.btnTelegram = btnTelegram;
    this.btnUpdate = btnUpdate;
    this.deltaBrandLogo = deltaBrandLogo;
    this.deviceStatsPanel = deviceStatsPanel;
    this.imgTelegramQr = imgTelegramQr;
    this.infoScroll = infoScroll;
    this.telegramPanel = telegramPanel;
    this.tvBuildAuthenticity = tvBuildAuthenticity;
    this.tvBuildCertificate = tvBuildCertificate;
    this.tvInfoVersion = tvInfoVersion;
    this.tvInstalledDevices = tvInstalledDevices;
    this.tvOnlineUsers = tvOnlineUsers;
    this.tvUpdateNotes = tvUpdateNotes;
    this.tvUpdateStatus = tvUpdateStatus;
    this.updatePanel = updatePanel;
    this.updateProgress = updateProgress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root carries no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied through addView below rather than by the inflater; a true value
    // with a null parent fails there.
    View root = inflater.inflate(R.layout.fragment_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInfoBinding bind(@NonNull View rootView) {
    // Updated before every lookup so the exception names the view that was being searched when the
    // block was left.
    int id;
    missingId: {
      // Lookups run in this order: if brandLogoGlow, btnTelegram and btnUpdate are found but
      // deltaBrandLogo is not, id ends as R.id.deltaBrandLogo and the later IDs are not searched.
      id = R.id.brandLogoGlow;
      View brandLogoGlow = ViewBindings.findChildViewById(rootView, id);
      if (brandLogoGlow == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      Button btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.deltaBrandLogo;
      ImageView deltaBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (deltaBrandLogo == null) {
        break missingId;
      }

      id = R.id.deviceStatsPanel;
      LinearLayout deviceStatsPanel = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatsPanel == null) {
        break missingId;
      }

      id = R.id.imgTelegramQr;
      ImageView imgTelegramQr = ViewBindings.findChildViewById(rootView, id);
      if (imgTelegramQr == null) {
        break missingId;
      }

      // The root itself, with no null check, placed between lookups without changing id; a root of
      // another type throws ClassCastException here, before telegramPanel is searched.
      ScrollView infoScroll = (ScrollView) rootView;

      id = R.id.telegramPanel;
      LinearLayout telegramPanel = ViewBindings.findChildViewById(rootView, id);
      if (telegramPanel == null) {
        break missingId;
      }

      id = R.id.tvBuildAuthenticity;
      TextView tvBuildAuthenticity = ViewBindings.findChildViewById(rootView, id);
      if (tvBuildAuthenticity == null) {
        break missingId;
      }

      id = R.id.tvBuildCertificate;
      TextView tvBuildCertificate = ViewBindings.findChildViewById(rootView, id);
      if (tvBuildCertificate == null) {
        break missingId;
      }

      id = R.id.tvInfoVersion;
      TextView tvInfoVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoVersion == null) {
        break missingId;
      }

      id = R.id.tvInstalledDevices;
      TextView tvInstalledDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvInstalledDevices == null) {
        break missingId;
      }

      id = R.id.tvOnlineUsers;
      TextView tvOnlineUsers = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineUsers == null) {
        break missingId;
      }

      id = R.id.tvUpdateNotes;
      TextView tvUpdateNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateNotes == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.updatePanel;
      LinearLayout updatePanel = ViewBindings.findChildViewById(rootView, id);
      if (updatePanel == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      // Casts rootView a second time, so this argument and infoScroll refer to the same object.
      return new FragmentInfoBinding((ScrollView) rootView, brandLogoGlow, btnTelegram, btnUpdate,
          deltaBrandLogo, deviceStatsPanel, imgTelegramQr, infoScroll, telegramPanel,
          tvBuildAuthenticity, tvBuildCertificate, tvInfoVersion, tvInstalledDevices, tvOnlineUsers,
          tvUpdateNotes, tvUpdateStatus, updatePanel, updateProgress);
    }
    // Reached only via break; getResourceName gives the package:type/name form of the failing ID
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
