/*
 * Binds the layout R.layout.activity_launcher, rooted in a FrameLayout, to seven typed references:
 * three plain Views, an ImageView, two LinearLayouts and a TextView. The inflate overloads create
 * the tree and hand its root to bind, which resolves each child by id in field order. bind returns
 * a binding only when all seven are present and otherwise throws naming the first missing id.
 * Fields are final, so the references stay fixed for the binding's life.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityLauncherBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * brandLogoGlow, introBeam and introHalo are typed as plain View, so only base View operations,
   * such as animation, alpha or visibility, are available without a cast.
   */
  @NonNull
  public final View brandLogoGlow;

  @NonNull
  public final ImageView deltaBrandLogo;

  @NonNull
  public final View introBeam;

  @NonNull
  public final LinearLayout introBrandCluster;

  @NonNull
  public final View introHalo;

  @NonNull
  public final LinearLayout introStatus;

  @NonNull
  public final TextView introSubtitle;

  /**
   * Private; bind supplies every argument, already checked for null, in the same order as the
   * fields.
   */
  private ActivityLauncherBinding(@NonNull FrameLayout rootView, @NonNull View brandLogoGlow,
      @NonNull ImageView deltaBrandLogo, @NonNull View introBeam,
      @NonNull LinearLayout introBrandCluster, @NonNull View introHalo,
      @NonNull LinearLayout introStatus, @NonNull TextView introSubtitle) {
    this.rootView = rootView;
    this.brandLogoGlow = brandLogoGlow;
    this.deltaBrandLogo = deltaBrandLogo;
    this.introBeam = introBeam;
    this.introBrandCluster = introBrandCluster;
    this.introHalo = introHalo;
    this.introStatus = introStatus;
    this.introSubtitle = introSubtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the root layout params suited to that
    // parent. Attachment happens only through the explicit addView, which requires a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_launcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLauncherBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // A null from any lookup exits this block early. The return at its end is reached only when
    // all seven views exist.
    missingId: {
      id = R.id.brandLogoGlow;
      View brandLogoGlow = ViewBindings.findChildViewById(rootView, id);
      if (brandLogoGlow == null) {
        break missingId;
      }

      id = R.id.deltaBrandLogo;
      ImageView deltaBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (deltaBrandLogo == null) {
        break missingId;
      }

      id = R.id.introBeam;
      View introBeam = ViewBindings.findChildViewById(rootView, id);
      if (introBeam == null) {
        break missingId;
      }

      id = R.id.introBrandCluster;
      LinearLayout introBrandCluster = ViewBindings.findChildViewById(rootView, id);
      if (introBrandCluster == null) {
        break missingId;
      }

      id = R.id.introHalo;
      View introHalo = ViewBindings.findChildViewById(rootView, id);
      if (introHalo == null) {
        break missingId;
      }

      id = R.id.introStatus;
      LinearLayout introStatus = ViewBindings.findChildViewById(rootView, id);
      if (introStatus == null) {
        break missingId;
      }

      id = R.id.introSubtitle;
      TextView introSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (introSubtitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast. A LinearLayout root, for instance, would
      // throw ClassCastException even with every child present.
      return new ActivityLauncherBinding((FrameLayout) rootView, brandLogoGlow, deltaBrandLogo,
          introBeam, introBrandCluster, introHalo, introStatus, introSubtitle);
    }
    // Uses the id left from the failed lookup. If brandLogoGlow is missing, it is reported even
    // when later views are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
