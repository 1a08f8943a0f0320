package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Holds a typed reference to every view with an id in activity_appearance_studio. Instances come
 * only from bind, so each field is set once and is never null after construction.
 */
public final class ActivityAppearanceStudioBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it as a LinearLayout so callers need no
   * cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields follow alphabetical id order, the same order bind checks them in and the same order the
   * constructor takes them in.
   */
  @NonNull
  public final Button btnApply;

  @NonNull
  public final Button btnBackground;

  @NonNull
  public final Button btnBackgroundDim;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnComponentScale;

  @NonNull
  public final Button btnCorners;

  @NonNull
  public final Button btnCustomBackground;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnFocus;

  @NonNull
  public final Button btnFocusColor;

  @NonNull
  public final Button btnFocusStyle;

  @NonNull
  public final Button btnLogo;

  @NonNull
  public final Button btnLogoScale;

  @NonNull
  public final Button btnMenuDensity;

  @NonNull
  public final Button btnMenuHeight;

  @NonNull
  public final Button btnMenuItemSize;

  @NonNull
  public final Button btnMenuLayout;

  @NonNull
  public final Button btnMenuPosition;

  @NonNull
  public final Button btnMenuText;

  @NonNull
  public final Button btnMenuWidth;

  @NonNull
  public final Button btnMoviesCardSize;

  @NonNull
  public final Button btnMoviesLayout;

  @NonNull
  public final Button btnPalette;

  @NonNull
  public final Button btnPanelOpacity;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnSaveAs;

  @NonNull
  public final Button btnSeriesCardSize;

  @NonNull
  public final Button btnSeriesLayout;

  @NonNull
  public final Button btnTextScale;

  @NonNull
  public final Button btnTheme;

  @NonNull
  public final Button btnTvCategorySize;

  @NonNull
  public final Button btnTvCategoryWidth;

  @NonNull
  public final Button btnTvChannelSize;

  @NonNull
  public final Button btnTvColumns;

  @NonNull
  public final Button btnTvEpgWidth;

  @NonNull
  public final Button btnTvLayout;

  @NonNull
  public final Button btnVodColumns;

  @NonNull
  public final Button btnVodListSize;

  @NonNull
  public final AppCompatCheckBox cbAnimations;

  @NonNull
  public final AppCompatCheckBox cbShowMenuIcons;

  @NonNull
  public final AppCompatCheckBox cbShowTopBar;

  /**
   * Declared as plain View, so the layout may use any view type for this id without breaking bind.
   */
  @NonNull
  public final View previewAccent;

  @NonNull
  public final LinearLayout previewMenu;

  @NonNull
  public final LinearLayout previewSurface;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final TextView tvCurrentTheme;

  @NonNull
  public final TextView tvPreviewDetails;

  @NonNull
  public final TextView tvPreviewTheme;

  /**
   * Private, and its only caller is bind, after every reference has been checked for null.
   * Argument order must match the list passed at the end of bind, since most arguments share the
   * Button type and a swap would still compile.
   */
  private ActivityAppearanceStudioBinding(@NonNull LinearLayout rootView, @NonNull Button btnApply,
      @NonNull Button btnBackground, @NonNull Button btnBackgroundDim, @NonNull Button btnClose,
      @NonNull Button btnComponentScale, @NonNull Button btnCorners,
      @NonNull Button btnCustomBackground, @NonNull Button btnDelete, @NonNull Button btnFocus,
      @NonNull Button btnFocusColor, @NonNull Button btnFocusStyle, @NonNull Button btnLogo,
      @NonNull Button btnLogoScale, @NonNull Button btnMenuDensity, @NonNull Button btnMenuHeight,
      @NonNull Button btnMenuItemSize, @NonNull Button btnMenuLayout, @NonNull Button btnMenuPosition,
      @NonNull Button btnMenuText, @NonNull Button btnMenuWidth, @NonNull Button btnMoviesCardSize,
      @NonNull Button btnMoviesLayout, @NonNull Button btnPalette, @NonNull Button btnPanelOpacity,
      @NonNull Button btnReset, @NonNull Button btnSaveAs, @NonNull Button btnSeriesCardSize,
      @NonNull Button btnSeriesLayout, @NonNull Button btnTextScale, @NonNull Button btnTheme,
      @NonNull Button btnTvCategorySize, @NonNull Button btnTvCategoryWidth,
      @NonNull Button btnTvChannelSize, @NonNull Button btnTvColumns, @NonNull Button btnTvEpgWidth,
      @NonNull Button btnTvLayout, @NonNull Button btnVodColumns, @NonNull Button btnVodListSize,
      @NonNull AppCompatCheckBox cbAnimations, @NonNull AppCompatCheckBox cbShowMenuIcons,
      @NonNull AppCompatCheckBox cbShowTopBar, @NonNull View previewAccent,
      @NonNull LinearLayout previewMenu, @NonNull LinearLayout previewSurface,
      @NonNull ScrollView settingsScroll, @NonNull TextView tvCurrentTheme,
      @NonNull TextView tvPreviewDetails, @NonNull TextView tvPreviewTheme) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.btnBackground = btnBackground;
    this.btnBackgroundDim = btnBackgroundDim;
    this.btnClose = btnClose;
    this.btnComponentScale = btnComponentScale;
    this.btnCorners = btnCorners;
    this.btnCustomBackground = btnCustomBackground;
    this.btnDelete = btnDelete;
    this.btnFocus = btnFocus;
    this.btnFocusColor = btnFocusColor;
    this.btnFocusStyle = btnFocusStyle;
    this.btnLogo = btnLogo;
    this.btnLogoScale = btnLogoScale;
    this.btnMenuDensity = btnMenuDensity;
    this.btnMenuHeight = btnMenuHeight;
    this.btnMenuItemSize = btnMenuItemSize;
    this.btnMenuLayout = btnMenuLayout;
    this.btnMenuPosition = btnMenuPosition;
    this.btnMenuText = btnMenuText;
    this.btnMenuWidth = btnMenuWidth;
    this.btnMoviesCardSize = btnMoviesCardSize;
    this.btnMoviesLayout = btnMoviesLayout;
    this.btnPalette = btnPalette;
    this.btnPanelOpacity = btnPanelOpacity;
    this.btnReset = btnReset;
    this.btnSaveAs = btnSaveAs;
    this.btnSeriesCardSize = btnSeriesCardSize;
    this.btnSeriesLayout = btnSeriesLayout;
    this.btnTextScale = btnTextScale;
    this.btnTheme = btnTheme;
    this.btnTvCategorySize = btnTvCategorySize;
    this.btnTvCategoryWidth = btnTvCategoryWidth;
    this.btnTvChannelSize = btnTvChannelSize;
    this.btnTvColumns = btnTvColumns;
    this.btnTvEpgWidth = btnTvEpgWidth;
    this.btnTvLayout = btnTvLayout;
    this.btnVodColumns = btnVodColumns;
    this.btnVodListSize = btnVodListSize;
    this.cbAnimations = cbAnimations;
    this.cbShowMenuIcons = cbShowMenuIcons;
    this.cbShowTopBar = cbShowTopBar;
    this.previewAccent = previewAccent;
    this.previewMenu = previewMenu;
    this.previewSurface = previewSurface;
    this.settingsScroll = settingsScroll;
    this.tvCurrentTheme = tvCurrentTheme;
    this.tvPreviewDetails = tvPreviewDetails;
    this.tvPreviewTheme = tvPreviewTheme;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes have no parent to be resolved
   * against. Layout params must be supplied by whoever adds the view later.
   */
  @NonNull
  public static ActivityAppearanceStudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, or the addView call below throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityAppearanceStudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater returns the parent instead of
    // the inflated root, and bind would then search the wrong view. The parent is still passed so
    // the root's layout params are generated from it.
    View root = inflater.inflate(R.layout.activity_appearance_studio, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root pointing at the inflated layout rather than
      // at parent.
      parent.addView(root);
    }
    // bind receives the inflated root whether or not it was attached, so both paths check the same
    // views.
    return bind(root);
  }

  /**
   * Resolves every required view under rootView and fails on the first id with no match. A view
   * found under an id but of a different type fails with ClassCastException at its assignment
   * instead. rootView itself must be a LinearLayout.
   */
  @NonNull
  public static ActivityAppearanceStudioBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the exception.
    int id;
    // Leaving this block through break is the only path to the exception below. Reaching its end
    // always returns a binding.
    missingId: {
      // id must be set before each lookup, because the exception reports whichever id was assigned
      // last.
      id = R.id.btnApply;
      // The search covers the descendants of rootView, not rootView itself.
      Button btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btnBackground;
      Button btnBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnBackground == null) {
        break missingId;
      }

      id = R.id.btnBackgroundDim;
      Button btnBackgroundDim = ViewBindings.findChildViewById(rootView, id);
      if (btnBackgroundDim == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnComponentScale;
      Button btnComponentScale = ViewBindings.findChildViewById(rootView, id);
      if (btnComponentScale == null) {
        break missingId;
      }

      id = R.id.btnCorners;
      Button btnCorners = ViewBindings.findChildViewById(rootView, id);
      if (btnCorners == null) {
        break missingId;
      }

      id = R.id.btnCustomBackground;
      Button btnCustomBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomBackground == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnFocus;
      Button btnFocus = ViewBindings.findChildViewById(rootView, id);
      if (btnFocus == null) {
        break missingId;
      }

      id = R.id.btnFocusColor;
      Button btnFocusColor = ViewBindings.findChildViewById(rootView, id);
      if (btnFocusColor == null) {
        break missingId;
      }

      id = R.id.btnFocusStyle;
      Button btnFocusStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnFocusStyle == null) {
        break missingId;
      }

      id = R.id.btnLogo;
      Button btnLogo = ViewBindings.findChildViewById(rootView, id);
      if (btnLogo == null) {
        break missingId;
      }

      id = R.id.btnLogoScale;
      Button btnLogoScale = ViewBindings.findChildViewById(rootView, id);
      if (btnLogoScale == null) {
        break missingId;
      }

      id = R.id.btnMenuDensity;
      Button btnMenuDensity = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuDensity == null) {
        break missingId;
      }

      id = R.id.btnMenuHeight;
      Button btnMenuHeight = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuHeight == null) {
        break missingId;
      }

      id = R.id.btnMenuItemSize;
      Button btnMenuItemSize = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuItemSize == null) {
        break missingId;
      }

      id = R.id.btnMenuLayout;
      Button btnMenuLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuLayout == null) {
        break missingId;
      }

      id = R.id.btnMenuPosition;
      Button btnMenuPosition = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuPosition == null) {
        break missingId;
      }

      id = R.id.btnMenuText;
      Button btnMenuText = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuText == null) {
        break missingId;
      }

      id = R.id.btnMenuWidth;
      Button btnMenuWidth = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuWidth == null) {
        break missingId;
      }

      id = R.id.btnMoviesCardSize;
      Button btnMoviesCardSize = ViewBindings.findChildViewById(rootView, id);
      if (btnMoviesCardSize == null) {
        break missingId;
      }

      id = R.id.btnMoviesLayout;
      Button btnMoviesLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnMoviesLayout == null) {
        break missingId;
      }

      id = R.id.btnPalette;
      Button btnPalette = ViewBindings.findChildViewById(rootView, id);
      if (btnPalette == null) {
        break missingId;
      }

      id = R.id.btnPanelOpacity;
      Button btnPanelOpacity = ViewBindings.findChildViewById(rootView, id);
      if (btnPanelOpacity == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSaveAs;
      Button btnSaveAs = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAs == null) {
        break missingId;
      }

      id = R.id.btnSeriesCardSize;
      Button btnSeriesCardSize = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesCardSize == null) {
        break missingId;
      }

      id = R.id.btnSeriesLayout;
      Button btnSeriesLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesLayout == null) {
        break missingId;
      }

      id = R.id.btnTextScale;
      Button btnTextScale = ViewBindings.findChildViewById(rootView, id);
      if (btnTextScale == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      Button btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.btnTvCategorySize;
      Button btnTvCategorySize = ViewBindings.findChildViewById(rootView, id);
      if (btnTvCategorySize == null) {
        break missingId;
      }

      id = R.id.btnTvCategoryWidth;
      Button btnTvCategoryWidth = ViewBindings.findChildViewById(rootView, id);
      if (btnTvCategoryWidth == null) {
        break missingId;
      }

      id = R.id.btnTvChannelSize;
      Button btnTvChannelSize = ViewBindings.findChildViewById(rootView, id);
      if (btnTvChannelSize == null) {
        break missingId;
      }

      id = R.id.btnTvColumns;
      Button btnTvColumns = ViewBindings.findChildViewById(rootView, id);
      if (btnTvColumns == null) {
        break missingId;
      }

      id = R.id.btnTvEpgWidth;
      Button btnTvEpgWidth = ViewBindings.findChildViewById(rootView, id);
      if (btnTvEpgWidth == null) {
        break missingId;
      }

      id = R.id.btnTvLayout;
      Button btnTvLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnTvLayout == null) {
        break missingId;
      }

      id = R.id.btnVodColumns;
      Button btnVodColumns = ViewBindings.findChildViewById(rootView, id);
      if (btnVodColumns == null) {
        break missingId;
      }

      id = R.id.btnVodListSize;
      Button btnVodListSize = ViewBindings.findChildViewById(rootView, id);
      if (btnVodListSize == null) {
        break missingId;
      }

      // Checked in the same fixed order as the buttons. When several views are missing, only the
      // first in this order is reported.
      id = R.id.cbAnimations;
      AppCompatCheckBox cbAnimations = ViewBindings.findChildViewById(rootView, id);
      if (cbAnimations == null) {
        break missingId;
      }

      id = R.id.cbShowMenuIcons;
      AppCompatCheckBox cbShowMenuIcons = ViewBindings.findChildViewById(rootView, id);
      if (cbShowMenuIcons == null) {
        break missingId;
      }

      id = R.id.cbShowTopBar;
      AppCompatCheckBox cbShowTopBar = ViewBindings.findChildViewById(rootView, id);
      if (cbShowTopBar == null) {
        break missingId;
      }

      id = R.id.previewAccent;
      View previewAccent = ViewBindings.findChildViewById(rootView, id);
      if (previewAccent == null) {
        break missingId;
      }

      id = R.id.previewMenu;
      LinearLayout previewMenu = ViewBindings.findChildViewById(rootView, id);
      if (previewMenu == null) {
        break missingId;
      }

      id = R.id.previewSurface;
      LinearLayout previewSurface = ViewBindings.findChildViewById(rootView, id);
      if (previewSurface == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.tvCurrentTheme;
      TextView tvCurrentTheme = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTheme == null) {
        break missingId;
      }

      id = R.id.tvPreviewDetails;
      TextView tvPreviewDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewDetails == null) {
        break missingId;
      }

      id = R.id.tvPreviewTheme;
      TextView tvPreviewTheme = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewTheme == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a LinearLayout, even when
      // every child view was found.
      return new ActivityAppearanceStudioBinding((LinearLayout) rootView, btnApply, btnBackground,
          btnBackgroundDim, btnClose, btnComponentScale, btnCorners, btnCustomBackground,
          btnDelete, btnFocus, btnFocusColor, btnFocusStyle, btnLogo, btnLogoScale, btnMenuDensity,
          btnMenuHeight, btnMenuItemSize, btnMenuLayout, btnMenuPosition, btnMenuText, btnMenuWidth,
          btnMoviesCardSize, btnMoviesLayout, btnPalette, btnPanelOpacity, btnReset, btnSaveAs,
          btnSeriesCardSize, btnSeriesLayout, btnTextScale, btnTheme, btnTvCategorySize,
          btnTvCategoryWidth, btnTvChannelSize, btnTvColumns, btnTvEpgWidth, btnTvLayout,
          btnVodColumns, btnVodListSize, cbAnimations, cbShowMenuIcons, cbShowTopBar, previewAccent,
          previewMenu, previewSurface, settingsScroll, tvCurrentTheme, tvPreviewDetails,
          tvPreviewTheme);
    }
    // getResourceName gives the full package:type/entry form, so the message names the id as
    // written in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown before any instance exists, so a partially bound object is never handed out.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
