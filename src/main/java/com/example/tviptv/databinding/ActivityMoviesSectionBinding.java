/*
 * Gives typed access to the views of the activity_movies_section layout: a FrameLayout root with a
 * top bar, a menu list, a hero panel with poster and text, a main list, and a state panel with
 * progress, title, message and a retry button. Callers get an instance from inflate, which
 * inflates the layout and passes its root to bind, or from bind directly with an already inflated
 * view. bind looks up each required view by id, and the instance then only stores those
 * references. The fields are final, so a binding always points at the views of the tree it was
 * built from.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Immutable holder whose public fields are set once by the private constructor. Nothing here
 * changes a view; callers set text, visibility and adapters through the fields.
 */
public final class ActivityMoviesSectionBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed through getRoot rather than as a public field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSectionRetry;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final LinearLayout heroPanel;

  @NonNull
  public final FrameLayout heroPosterCard;

  @NonNull
  public final ImageView ivHeroPoster;

  @NonNull
  public final LinearLayout menuContainer;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvMenu;

  @NonNull
  public final TextView sectionStateMessage;

  @NonNull
  public final LinearLayout sectionStatePanel;

  @NonNull
  public final ProgressBar sectionStateProgress;

  @NonNull
  public final TextView sectionStateTitle;

  @NonNull
  public final ScrollView svHeroOverview;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvBrowserLabel;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvHeroFooter;

  @NonNull
  public final TextView tvHeroGenre;

  @NonNull
  public final TextView tvHeroMeta;

  @NonNull
  public final TextView tvHeroOverview;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvMenuHint;

  @NonNull
  public final TextView tvSectionTitle;

  @NonNull
  public final TextView tvTopHint;

  /**
   * Only bind calls this, after checking that every view is present, so no argument is null.
   * Parameters follow field order, and bind must pass them in that order: many share the TextView
   * type, so a swapped argument would still compile and would wire the wrong view.
   */
  private ActivityMoviesSectionBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnSectionRetry, @NonNull LinearLayout contentContainer,
      @NonNull LinearLayout heroPanel, @NonNull FrameLayout heroPosterCard,
      @NonNull ImageView ivHeroPoster, @NonNull LinearLayout menuContainer, @NonNull RecyclerView rv,
      @NonNull RecyclerView rvMenu, @NonNull TextView sectionStateMessage,
      @NonNull LinearLayout sectionStatePanel, @NonNull ProgressBar sectionStateProgress,
      @NonNull TextView sectionStateTitle, @NonNull ScrollView svHeroOverview,
      @NonNull LinearLayout topBar, @NonNull TextView tvBrowserLabel, @NonNull TextView tvHeader,
      @NonNull TextView tvHeroFooter, @NonNull TextView tvHeroGenre, @NonNull TextView tvHeroMeta,
      @NonNull TextView tvHeroOverview, @NonNull TextView tvHeroTitle, @NonNull TextView tvMenuHint,
      @NonNull TextView tvSectionTitle, @NonNull TextView tvTopHint) {
    this.rootView = rootView;
    this.btnSectionRetry = btnSectionRetry;
    this.contentContainer = contentContainer;
    this.heroPanel = heroPanel;
    this.heroPosterCard = heroPosterCard;
    this.ivHeroPoster = ivHeroPoster;
    this.menuContainer = menuContainer;
    this.rv = rv;
    this.rvMenu = rvMenu;
    this.sectionStateMessage = sectionStateMessage;
    this.sectionStatePanel = sectionStatePanel;
    this.sectionStateProgress = sectionStateProgress;
    this.sectionStateTitle = sectionStateTitle;
    this.svHeroOverview = svHeroOverview;
    this.topBar = topBar;
    this.tvBrowserLabel = tvBrowserLabel;
    this.tvHeader = tvHeader;
    this.tvHeroFooter = tvHeroFooter;
    this.tvHeroGenre = tvHeroGenre;
    this.tvHeroMeta = tvHeroMeta;
    this.tvHeroOverview = tvHeroOverview;
    this.tvHeroTitle = tvHeroTitle;
    this.tvMenuHint = tvMenuHint;
    this.tvSectionTitle = tvSectionTitle;
    this.tvTopHint = tvTopHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout_* attributes on the root are not turned into LayoutParams
   * until some parent adds it.
   */
  @NonNull
  public static ActivityMoviesSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMoviesSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and adds the root afterwards, so bind receives the
    // layout's own root rather than the parent. Passing parent still lets the root's layout params
    // be built for that parent type. With attachToParent true, a null parent fails at addView with
    // a NullPointerException.
    View root = inflater.inflate(R.layout.activity_movies_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view by id beneath rootView, in the fixed order below, and builds the
   * binding only when all of them are found. The labeled block lets any failed lookup jump
   * straight to the error path while id still holds the id that failed, so only the first missing
   * view is reported. rootView must be a FrameLayout, or the cast when building the result throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityMoviesSectionBinding bind(@NonNull View rootView) {
    // Declared outside the block so the error path after it can read the id of the failed lookup.
    int id;
    missingId: {
      id = R.id.btnSectionRetry;
      // The result is assigned to the declared type without a check. A view that has this id but a
      // different class therefore fails with ClassCastException rather than taking the missing-id
      // path.
      Button btnSectionRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionRetry == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.heroPanel;
      LinearLayout heroPanel = ViewBindings.findChildViewById(rootView, id);
      if (heroPanel == null) {
        break missingId;
      }

      id = R.id.heroPosterCard;
      FrameLayout heroPosterCard = ViewBindings.findChildViewById(rootView, id);
      if (heroPosterCard == null) {
        break missingId;
      }

      id = R.id.ivHeroPoster;
      ImageView ivHeroPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivHeroPoster == null) {
        break missingId;
      }

      id = R.id.menuContainer;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.rvMenu;
      RecyclerView rvMenu = ViewBindings.findChildViewById(rootView, id);
      if (rvMenu == null) {
        break missingId;
      }

      id = R.id.sectionStateMessage;
      TextView sectionStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (sectionStateMessage == null) {
        break missingId;
      }

      id = R.id.sectionStatePanel;
      LinearLayout sectionStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (sectionStatePanel == null) {
        break missingId;
      }

      id = R.id.sectionStateProgress;
      ProgressBar sectionStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (sectionStateProgress == null) {
        break missingId;
      }

      id = R.id.sectionStateTitle;
      TextView sectionStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionStateTitle == null) {
        break missingId;
      }

      id = R.id.svHeroOverview;
      ScrollView svHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (svHeroOverview == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvBrowserLabel;
      TextView tvBrowserLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBrowserLabel == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tvHeroFooter;
      TextView tvHeroFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroFooter == null) {
        break missingId;
      }

      id = R.id.tvHeroGenre;
      TextView tvHeroGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroGenre == null) {
        break missingId;
      }

      id = R.id.tvHeroMeta;
      TextView tvHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMeta == null) {
        break missingId;
      }

      id = R.id.tvHeroOverview;
      TextView tvHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroOverview == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvMenuHint;
      TextView tvMenuHint = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuHint == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      id = R.id.tvTopHint;
      TextView tvTopHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTopHint == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView itself becomes the root, cast to
      // FrameLayout.
      return new ActivityMoviesSectionBinding((FrameLayout) rootView, btnSectionRetry,
          contentContainer, heroPanel, heroPosterCard, ivHeroPoster, menuContainer, rv, rvMenu,
          sectionStateMessage, sectionStatePanel, sectionStateProgress, sectionStateTitle,
          svHeroOverview, topBar, tvBrowserLabel, tvHeader, tvHeroFooter, tvHeroGenre, tvHeroMeta,
          tvHeroOverview, tvHeroTitle, tvMenuHint, tvSectionTitle, tvTopHint);
    }
    // Turns the numeric id into its full resource name for the message. For example, when rvMenu
    // is absent, id still equals R.id.rvMenu and the text ends with com.example.tviptv:id/rvMenu.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is treated as a broken layout and raised at once as an unchecked exception,
    // so no partly filled binding ever exists.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
