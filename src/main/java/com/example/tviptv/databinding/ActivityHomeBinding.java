/*
 * Binds the layout R.layout.activity_home, rooted in a LinearLayout, to eighteen typed view
 * references: FrameLayouts, LinearLayouts, TextViews, an ImageView, a RecyclerView, a ProgressBar
 * and one plain View. Either inflate overload builds the view tree and passes its root to bind,
 * and callers that own an inflated tree may call bind directly. bind resolves each child by id in
 * the same order as the fields and constructs the binding only after all eighteen lookups succeed,
 * so every public field of a returned instance is non-null. The references are final, so callers
 * read them and getRoot but cannot replace a view.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final ImageView deltaBrandLogo;

  @NonNull
  public final FrameLayout homeStage;

  @NonNull
  public final RecyclerView leftMenu;

  @NonNull
  public final LinearLayout mainMenuPanel;

  @NonNull
  public final TextView menuNavigationHint;

  @NonNull
  public final TextView menuSectionLabel;

  @NonNull
  public final LinearLayout modernBrandText;

  /**
   * Declared as a plain View, so callers reach only base View methods on it, such as visibility or
   * background, unless they cast.
   */
  @NonNull
  public final View retroAccentBar;

  @NonNull
  public final TextView retroBrandTagline;

  @NonNull
  public final TextView retroBrandTitle;

  /**
   * Typed as ProgressBar, so progress values are set through this reference. syncProgressCount and
   * syncProgressDetail are separate TextViews that need their own updates.
   */
  @NonNull
  public final ProgressBar syncProgressBar;

  @NonNull
  public final TextView syncProgressCount;

  @NonNull
  public final TextView syncProgressDetail;

  @NonNull
  public final LinearLayout syncProgressPanel;

  @NonNull
  public final TextView syncProgressTitle;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvMissingCreds;

  /**
   * Only bind calls this constructor. It passes the arguments in field order, so reordering these
   * parameters needs the same change at the construction call in bind.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull ImageView deltaBrandLogo,
      @NonNull FrameLayout homeStage, @NonNull RecyclerView leftMenu,
      @NonNull LinearLayout mainMenuPanel, @NonNull TextView menuNavigationHint,
      @NonNull TextView menuSectionLabel, @NonNull LinearLayout modernBrandText,
      @NonNull View retroAccentBar, @NonNull TextView retroBrandTagline,
      @NonNull TextView retroBrandTitle, @NonNull ProgressBar syncProgressBar,
      @NonNull TextView syncProgressCount, @NonNull TextView syncProgressDetail,
      @NonNull LinearLayout syncProgressPanel, @NonNull TextView syncProgressTitle,
      @NonNull LinearLayout topBar, @NonNull TextView tvMissingCreds) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.deltaBrandLogo = deltaBrandLogo;
    this.homeStage = homeStage;
    this.leftMenu = leftMenu;
    this.mainMenuPanel = mainMenuPanel;
    this.menuNavigationHint = menuNavigationHint;
    this.menuSectionLabel = menuSectionLabel;
    this.modernBrandText = modernBrandText;
    this.retroAccentBar = retroAccentBar;
    this.retroBrandTagline = retroBrandTagline;
    this.retroBrandTitle = retroBrandTitle;
    this.syncProgressBar = syncProgressBar;
    this.syncProgressCount = syncProgressCount;
    this.syncProgressDetail = syncProgressDetail;
    this.syncProgressPanel = syncProgressPanel;
    this.syncProgressTitle = syncProgressTitle;
    this.topBar = topBar;
    this.tvMissingCreds = tvMissingCreds;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving layout params and placement of the
    // root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only to derive the root's layout params. The inflater does
    // not attach it, so the single addView below decides attachment, and attachToParent true with
    // a null parent is not allowed.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the throw. The block's closing brace is therefore reached only when a view is missing.
    missingId: {
      id = R.id.contentContainer;
      // findChildViewById looks only among descendants of rootView and returns null when none
      // carries the id, which is what triggers the break.
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.deltaBrandLogo;
      ImageView deltaBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (deltaBrandLogo == null) {
        break missingId;
      }

      id = R.id.homeStage;
      FrameLayout homeStage = ViewBindings.findChildViewById(rootView, id);
      if (homeStage == null) {
        break missingId;
      }

      id = R.id.leftMenu;
      RecyclerView leftMenu = ViewBindings.findChildViewById(rootView, id);
      if (leftMenu == null) {
        break missingId;
      }

      id = R.id.mainMenuPanel;
      LinearLayout mainMenuPanel = ViewBindings.findChildViewById(rootView, id);
      if (mainMenuPanel == null) {
        break missingId;
      }

      id = R.id.menuNavigationHint;
      TextView menuNavigationHint = ViewBindings.findChildViewById(rootView, id);
      if (menuNavigationHint == null) {
        break missingId;
      }

      id = R.id.menuSectionLabel;
      TextView menuSectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuSectionLabel == null) {
        break missingId;
      }

      id = R.id.modernBrandText;
      LinearLayout modernBrandText = ViewBindings.findChildViewById(rootView, id);
      if (modernBrandText == null) {
        break missingId;
      }

      id = R.id.retroAccentBar;
      View retroAccentBar = ViewBindings.findChildViewById(rootView, id);
      if (retroAccentBar == null) {
        break missingId;
      }

      id = R.id.retroBrandTagline;
      TextView retroBrandTagline = ViewBindings.findChildViewById(rootView, id);
      if (retroBrandTagline == null) {
        break missingId;
      }

      id = R.id.retroBrandTitle;
      TextView retroBrandTitle = ViewBindings.findChildViewById(rootView, id);
      if (retroBrandTitle == null) {
        break missingId;
      }

      id = R.id.syncProgressBar;
      ProgressBar syncProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressBar == null) {
        break missingId;
      }

      id = R.id.syncProgressCount;
      TextView syncProgressCount = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressCount == null) {
        break missingId;
      }

      id = R.id.syncProgressDetail;
      TextView syncProgressDetail = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressDetail == null) {
        break missingId;
      }

      id = R.id.syncProgressPanel;
      LinearLayout syncProgressPanel = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressPanel == null) {
        break missingId;
      }

      id = R.id.syncProgressTitle;
      TextView syncProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressTitle == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvMissingCreds;
      TextView tvMissingCreds = ViewBindings.findChildViewById(rootView, id);
      if (tvMissingCreds == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded. The cast requires the layout root to be
      // a LinearLayout, otherwise a ClassCastException is raised here rather than the missing-view
      // error.
      return new ActivityHomeBinding((LinearLayout) rootView, contentContainer, deltaBrandLogo,
          homeStage, leftMenu, mainMenuPanel, menuNavigationHint, menuSectionLabel,
          modernBrandText, retroAccentBar, retroBrandTagline, retroBrandTitle, syncProgressBar,
          syncProgressCount, syncProgressDetail, syncProgressPanel, syncProgressTitle, topBar,
          tvMissingCreds);
    }
    // id still holds the lookup that failed, so only the first missing view is reported. For
    // example, with both leftMenu and topBar absent, the message names leftMenu because it is
    // checked earlier. getResourceName returns the full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
