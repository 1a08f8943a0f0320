/*
 * Binds the fragment_two_pane layout to typed references for its root and each named child view.
 * Either inflate overload builds the tree and passes its root to bind; bind looks every child up
 * by id in a fixed alphabetical order, leaves through a labeled break at the first one not found,
 * and otherwise feeds them all, in that same order, to the private constructor. The result exposes
 * the views as final public fields plus getRoot and keeps no other state, so a new binding is
 * needed whenever a new view tree is inflated.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Only bind can create an instance, and it returns one only after every lookup succeeded, so no
 * public field here is ever null.
 */
public final class FragmentTwoPaneBinding implements ViewBinding {
  /**
   * Holds the same object that was passed to bind, narrowed to LinearLayout; it is reachable only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bodyContainer;

  /**
   * Declared as Button, so the view with this id must be a Button or a subclass; a plain TextView
   * would fail the cast in bind.
   */
  @NonNull
  public final Button btnContentRetry;

  /**
   * Declared as TextView, and Button extends TextView, so either widget class in the layout
   * satisfies this field, but only TextView methods are available through it.
   */
  @NonNull
  public final TextView btnHeroInfo;

  @NonNull
  public final TextView btnHeroTrailer;

  @NonNull
  public final FrameLayout contentListFrame;

  @NonNull
  public final LinearLayout contentPane;

  @NonNull
  public final TextView contentStateMessage;

  @NonNull
  public final LinearLayout contentStatePanel;

  @NonNull
  public final ProgressBar contentStateProgress;

  @NonNull
  public final TextView contentStateTitle;

  @NonNull
  public final LinearLayout detailActions;

  @NonNull
  public final FrameLayout detailArtworkFrame;

  @NonNull
  public final ImageView detailBackdrop;

  /**
   * Typed as plain View, so any widget class with this id binds here; callers get only View
   * methods such as visibility and alpha.
   */
  @NonNull
  public final View detailBackdropScrim;

  @NonNull
  public final TextView detailDescription;

  /**
   * Must be a ScrollView or subclass; a NestedScrollView, which extends FrameLayout instead, would
   * fail the cast in bind.
   */
  @NonNull
  public final ScrollView detailDescriptionScroll;

  @NonNull
  public final TextView detailMeta;

  @NonNull
  public final TextView detailNavigationHint;

  @NonNull
  public final TextView detailNowLabel;

  @NonNull
  public final LinearLayout detailNowPanel;

  @NonNull
  public final TextView detailNowTime;

  @NonNull
  public final TextView detailNowTitle;

  @NonNull
  public final LinearLayout detailPanel;

  @NonNull
  public final ImageView detailPoster;

  @NonNull
  public final Button detailPrimaryAction;

  @NonNull
  public final Button detailSecondaryAction;

  @NonNull
  public final TextView detailTitle;

  /**
   * The layout must use AppCompatEditText or a subclass for this id; a framework EditText passes
   * the id lookup but fails the assignment cast.
   */
  @NonNull
  public final AppCompatEditText etSearch;

  @NonNull
  public final LinearLayout heroActions;

  @NonNull
  public final FrameLayout heroContainer;

  @NonNull
  public final ScrollView heroOverviewScroll;

  @NonNull
  public final ImageView ivHeroBackdrop;

  /**
   * rvLeft and rvRight share a type, so only their order in the constructor call keeps each list
   * attached to the matching field.
   */
  @NonNull
  public final RecyclerView rvLeft;

  @NonNull
  public final RecyclerView rvRight;

  @NonNull
  public final LinearLayout sectionTopBar;

  @NonNull
  public final TextView tvCategoryHeader;

  @NonNull
  public final TextView tvCategoryLoadStatus;

  @NonNull
  public final LinearLayout tvCategoryShell;

  @NonNull
  public final TextView tvChannelListHeader;

  @NonNull
  public final TextView tvHeroCategory;

  @NonNull
  public final TextView tvHeroMeta;

  @NonNull
  public final TextView tvHeroNavigationHint;

  @NonNull
  public final TextView tvHeroOverview;

  @NonNull
  public final TextView tvHeroPageInfo;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvSectionHeading;

  /**
   * Parameters follow the same alphabetical order as the fields and the lookups in bind; most are
   * TextView or LinearLayout, so the compiler cannot catch two arguments of the same type being
   * swapped.
   */
  private FragmentTwoPaneBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bodyContainer, @NonNull Button btnContentRetry,
      @NonNull TextView btnHeroInfo, @NonNull TextView btnHeroTrailer,
      @NonNull FrameLayout contentListFrame, @NonNull LinearLayout contentPane,
      @NonNull TextView contentStateMessage, @NonNull LinearLayout contentStatePanel,
      @NonNull ProgressBar contentStateProgress, @NonNull TextView contentStateTitle,
      @NonNull LinearLayout detailActions, @NonNull FrameLayout detailArtworkFrame,
      @NonNull ImageView detailBackdrop, @NonNull View detailBackdropScrim,
      @NonNull TextView detailDescription, @NonNull ScrollView detailDescriptionScroll,
      @NonNull TextView detailMeta, @NonNull TextView detailNavigationHint,
      @NonNull TextView detailNowLabel, @NonNull LinearLayout detailNowPanel,
      @NonNull TextView detailNowTime, @NonNull TextView detailNowTitle,
      @NonNull LinearLayout detailPanel, @NonNull ImageView detailPoster,
      @NonNull Button detailPrimaryAction, @NonNull Button detailSecondaryAction,
      @NonNull TextView detailTitle, @NonNull AppCompatEditText etSearch,
      @NonNull LinearLayout heroActions, @NonNull FrameLayout heroContainer,
      @NonNull ScrollView heroOverviewScroll, @NonNull ImageView ivHeroBackdrop,
      @NonNull RecyclerView rvLeft, @NonNull RecyclerView rvRight,
      @NonNull LinearLayout sectionTopBar, @NonNull TextView tvCategoryHeader,
      @NonNull TextView tvCategoryLoadStatus, @NonNull LinearLayout tvCategoryShell,
      @NonNull TextView tvChannelListHeader, @NonNull TextView tvHeroCategory,
      @NonNull TextView tvHeroMeta, @NonNull TextView tvHeroNavigationHint,
      @NonNull TextView tvHeroOverview, @NonNull TextView tvHeroPageInfo,
      @NonNull TextView tvHeroTitle, @NonNull TextView tvSectionHeading) {
    // No checks happen here: the non-null guarantee comes from bind having already rejected every
    // null lookup.
    this.rootView = rootView;
    this.bodyContainer = bodyContainer;
    this.btnContentRetry = btnContentRetry;
    this.btnHeroInfo = btnHeroInfo;
    this.btnHeroTrailer = btnHeroTrailer;
    this.contentListFrame = contentListFrame;
    this.contentPane = contentPane;
    this.contentStateMessage = contentStateMessage;
    this.contentStatePanel = contentStatePanel;
    this.contentStateProgress = contentStateProgress;
    this.contentStateTitle = contentStateTitle;
    this.detailActions = detailActions;
    this.detailArtworkFrame = detailArtworkFrame;
    this.detailBackdrop = detailBackdrop;
    this.detailBackdropScrim = detailBackdropScrim;
    this.detailDescription = detailDescription;
    this.detailDescriptionScroll = detailDescriptionScroll;
    this.detailMeta = detailMeta;
    this.detailNavigationHint = detailNavigationHint;
    this.detailNowLabel = detailNowLabel;
    this.detailNowPanel = detailNowPanel;
    this.detailNowTime = detailNowTime;
    this.detailNowTitle = detailNowTitle;
    this.detailPanel = detailPanel;
    this.detailPoster = detailPoster;
    this.detailPrimaryAction = detailPrimaryAction;
    this.detailSecondaryAction = detailSecondaryAction;
    this.detailTitle = detailTitle;
    this.etSearch = etSearch;
    this.heroActions = heroActions;
    this.heroContainer = heroContainer;
    this.heroOverviewScroll = heroOverviewScroll;
    this.ivHeroBackdrop = ivHeroBackdrop;
    this.rvLeft = rvLeft;
    this.rvRight = rvRight;
    this.sectionTopBar = sectionTopBar;
    this.tvCategoryHeader = tvCategoryHeader;
    this.tvCategoryLoadStatus = tvCategoryLoadStatus;
    this.tvCategoryShell = tvCategoryShell;
    this.tvChannelListHeader = tvChannelListHeader;
    this.tvHeroCategory = tvHeroCategory;
    this.tvHeroMeta = tvHeroMeta;
    this.tvHeroNavigationHint = tvHeroNavigationHint;
    this.tvHeroOverview = tvHeroOverview;
    this.tvHeroPageInfo = tvHeroPageInfo;
    this.tvHeroTitle = tvHeroTitle;
    this.tvSectionHeading = tvSectionHeading;
  }

  /**
   * Returns LinearLayout, narrower than the View declared by ViewBinding, so callers can use
   * LinearLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater cannot build layout params for the root from its layout
   * attributes; use the other overload when a container exists.
   */
  @NonNull
  public static FragmentTwoPaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwoPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root rather than the parent,
    // while the parent still lets the inflater build the root's layout params. When attachToParent
    // is true, parent must not be null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_two_pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of a fragment_two_pane tree: its descendants are searched by id, and the view
   * itself is cast to LinearLayout only after all of them are found.
   */
  @NonNull
  public static FragmentTwoPaneBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first missing one is reported by its resource name.
    int id;
    // The labeled block gives one exit for every failed lookup: each break skips the return and
    // falls through to the code after the block, with id still naming the view that was missing.
    missingId: {
      // id is reassigned before each lookup so that the shared error path after the block can
      // report whichever lookup failed last.
      id = R.id.bodyContainer;
      // findChildViewById returns null when no view under rootView has the id; the result is cast
      // to the declared type on assignment, so a wrong widget class throws ClassCastException here
      // instead of reaching the missing-view path.
      LinearLayout bodyContainer = ViewBindings.findChildViewById(rootView, id);
      if (bodyContainer == null) {
        break missingId;
      }

      id = R.id.btnContentRetry;
      Button btnContentRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnContentRetry == null) {
        break missingId;
      }

      id = R.id.btnHeroInfo;
      TextView btnHeroInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroInfo == null) {
        break missingId;
      }

      id = R.id.btnHeroTrailer;
      TextView btnHeroTrailer = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroTrailer == null) {
        break missingId;
      }

      id = R.id.contentListFrame;
      FrameLayout contentListFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentListFrame == null) {
        break missingId;
      }

      id = R.id.contentPane;
      LinearLayout contentPane = ViewBindings.findChildViewById(rootView, id);
      if (contentPane == null) {
        break missingId;
      }

      id = R.id.contentStateMessage;
      TextView contentStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (contentStateMessage == null) {
        break missingId;
      }

      id = R.id.contentStatePanel;
      LinearLayout contentStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (contentStatePanel == null) {
        break missingId;
      }

      id = R.id.contentStateProgress;
      ProgressBar contentStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (contentStateProgress == null) {
        break missingId;
      }

      id = R.id.contentStateTitle;
      TextView contentStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentStateTitle == null) {
        break missingId;
      }

      id = R.id.detailActions;
      LinearLayout detailActions = ViewBindings.findChildViewById(rootView, id);
      if (detailActions == null) {
        break missingId;
      }

      id = R.id.detailArtworkFrame;
      FrameLayout detailArtworkFrame = ViewBindings.findChildViewById(rootView, id);
      if (detailArtworkFrame == null) {
        break missingId;
      }

      id = R.id.detailBackdrop;
      ImageView detailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (detailBackdrop == null) {
        break missingId;
      }

      // This lookup's declared type is View, so no cast can fail for it; only an absent id stops
      // the method here.
      id = R.id.detailBackdropScrim;
      View detailBackdropScrim = ViewBindings.findChildViewById(rootView, id);
      if (detailBackdropScrim == null) {
        break missingId;
      }

      id = R.id.detailDescription;
      TextView detailDescription = ViewBindings.findChildViewById(rootView, id);
      if (detailDescription == null) {
        break missingId;
      }

      id = R.id.detailDescriptionScroll;
      ScrollView detailDescriptionScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailDescriptionScroll == null) {
        break missingId;
      }

      id = R.id.detailMeta;
      TextView detailMeta = ViewBindings.findChildViewById(rootView, id);
      if (detailMeta == null) {
        break missingId;
      }

      id = R.id.detailNavigationHint;
      TextView detailNavigationHint = ViewBindings.findChildViewById(rootView, id);
      if (detailNavigationHint == null) {
        break missingId;
      }

      id = R.id.detailNowLabel;
      TextView detailNowLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailNowLabel == null) {
        break missingId;
      }

      id = R.id.detailNowPanel;
      LinearLayout detailNowPanel = ViewBindings.findChildViewById(rootView, id);
      if (detailNowPanel == null) {
        break missingId;
      }

      id = R.id.detailNowTime;
      TextView detailNowTime = ViewBindings.findChildViewById(rootView, id);
      if (detailNowTime == null) {
        break missingId;
      }

      id = R.id.detailNowTitle;
      TextView detailNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailNowTitle == null) {
        break missingId;
      }

      id = R.id.detailPanel;
      LinearLayout detailPanel = ViewBindings.findChildViewById(rootView, id);
      if (detailPanel == null) {
        break missingId;
      }

      id = R.id.detailPoster;
      ImageView detailPoster = ViewBindings.findChildViewById(rootView, id);
      if (detailPoster == null) {
        break missingId;
      }

      id = R.id.detailPrimaryAction;
      Button detailPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (detailPrimaryAction == null) {
        break missingId;
      }

      id = R.id.detailSecondaryAction;
      Button detailSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (detailSecondaryAction == null) {
        break missingId;
      }

      id = R.id.detailTitle;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      // A missing etSearch is reported only if every earlier lookup in this alphabetical sequence
      // succeeded; for example, with both detailTitle and etSearch absent, the error names
      // detailTitle.
      id = R.id.etSearch;
      AppCompatEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.heroActions;
      LinearLayout heroActions = ViewBindings.findChildViewById(rootView, id);
      if (heroActions == null) {
        break missingId;
      }

      id = R.id.heroContainer;
      FrameLayout heroContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroContainer == null) {
        break missingId;
      }

      id = R.id.heroOverviewScroll;
      ScrollView heroOverviewScroll = ViewBindings.findChildViewById(rootView, id);
      if (heroOverviewScroll == null) {
        break missingId;
      }

      id = R.id.ivHeroBackdrop;
      ImageView ivHeroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivHeroBackdrop == null) {
        break missingId;
      }

      id = R.id.rvLeft;
      RecyclerView rvLeft = ViewBindings.findChildViewById(rootView, id);
      if (rvLeft == null) {
        break missingId;
      }

      // If rvRight is absent, rvLeft was already found and is discarded with the other local
      // results when the exception is thrown.
      id = R.id.rvRight;
      RecyclerView rvRight = ViewBindings.findChildViewById(rootView, id);
      if (rvRight == null) {
        break missingId;
      }

      id = R.id.sectionTopBar;
      LinearLayout sectionTopBar = ViewBindings.findChildViewById(rootView, id);
      if (sectionTopBar == null) {
        break missingId;
      }

      id = R.id.tvCategoryHeader;
      TextView tvCategoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryHeader == null) {
        break missingId;
      }

      id = R.id.tvCategoryLoadStatus;
      TextView tvCategoryLoadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryLoadStatus == null) {
        break missingId;
      }

      id = R.id.tvCategoryShell;
      LinearLayout tvCategoryShell = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryShell == null) {
        break missingId;
      }

      id = R.id.tvChannelListHeader;
      TextView tvChannelListHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelListHeader == null) {
        break missingId;
      }

      id = R.id.tvHeroCategory;
      TextView tvHeroCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroCategory == null) {
        break missingId;
      }

      id = R.id.tvHeroMeta;
      TextView tvHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMeta == null) {
        break missingId;
      }

      id = R.id.tvHeroNavigationHint;
      TextView tvHeroNavigationHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroNavigationHint == null) {
        break missingId;
      }

      id = R.id.tvHeroOverview;
      TextView tvHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroOverview == null) {
        break missingId;
      }

      id = R.id.tvHeroPageInfo;
      TextView tvHeroPageInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroPageInfo == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all children were found, so the only
      // remaining failure is the root cast.
      id = R.id.tvSectionHeading;
      TextView tvSectionHeading = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionHeading == null) {
        break missingId;
      }

      // The cast of rootView happens here, after the child lookups, so a root that is not a
      // LinearLayout throws ClassCastException rather than the missing-view error; this argument
      // list must keep the constructor's parameter order.
      return new FragmentTwoPaneBinding((LinearLayout) rootView, bodyContainer, btnContentRetry,
          btnHeroInfo, btnHeroTrailer, contentListFrame, contentPane, contentStateMessage,
          contentStatePanel, contentStateProgress, contentStateTitle, detailActions,
          detailArtworkFrame, detailBackdrop, detailBackdropScrim, detailDescription,
          detailDescriptionScroll, detailMeta, detailNavigationHint, detailNowLabel, detailNowPanel,
          detailNowTime, detailNowTitle, detailPanel, detailPoster, detailPrimaryAction,
          detailSecondaryAction, detailTitle, etSearch, heroActions, heroContainer,
          heroOverviewScroll, ivHeroBackdrop, rvLeft, rvRight, sectionTopBar, tvCategoryHeader,
          tvCategoryLoadStatus, tvCategoryShell, tvChannelListHeader, tvHeroCategory, tvHeroMeta,
          tvHeroNavigationHint, tvHeroOverview, tvHeroPageInfo, tvHeroTitle, tvSectionHeading);
    }
    // getResourceName returns the full package:type/entry form, so a missing tvSectionHeading is
    // reported with a name ending in id/tvSectionHeading.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding with absent views;
    // when reached from inflate with attachToParent true, the root has already been added to the
    // parent before this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
