/*
 * Gives typed, non-null references to the views of the settings screen layout, so callers never
 * look ids up themselves. Either inflate overload builds the view tree from
 * R.layout.fragment_settings and passes its root to bind. bind can also be called on a tree that
 * is already inflated. bind resolves every required id under that root and stops with a
 * NullPointerException naming the first id it cannot find. Only when all ids resolve does it call
 * the private constructor, which stores each view in a public final field. The root must be a
 * LinearLayout; getRoot returns it, and settingsShell exposes it too.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Instances are made only through bind, so every instance holds views from one inflated tree and
 * can never be pointed at another. A new tree needs a new inflate or bind call. Because every
 * field is final and set once, a binding never changes after it is built.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Holds the view given to bind, cast to LinearLayout. The same object is also stored in
   * settingsShell, so the two fields always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Buttons from here through btnTvManage are each found under the id of the same name. The
   * generic result of findChildViewById is cast to Button where bind assigns it. A view of an
   * unrelated class under one of these ids therefore fails in bind with a ClassCastException, not
   * with the missing-view error.
   */
  @NonNull
  public final Button btnAppLanguage;

  @NonNull
  public final Button btnAppearanceStudio;

  @NonNull
  public final Button btnBackupExport;

  @NonNull
  public final Button btnBackupImport;

  @NonNull
  public final Button btnClearCache;

  @NonNull
  public final Button btnClearSubCache;

  @NonNull
  public final Button btnDeviceCompatibility;

  @NonNull
  public final Button btnDvrRecordings;

  @NonNull
  public final Button btnEpgMappings;

  @NonNull
  public final Button btnExportDiagnostics;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnMoviesManage;

  @NonNull
  public final Button btnProfiles;

  @NonNull
  public final Button btnRefreshCatalog;

  @NonNull
  public final Button btnRefreshEpg;

  @NonNull
  public final Button btnRefreshNow;

  @NonNull
  public final Button btnReminders;

  @NonNull
  public final Button btnSaveAudio;

  @NonNull
  public final Button btnSaveNetwork;

  @NonNull
  public final Button btnSaveOsub;

  @NonNull
  public final Button btnSaveSubtitleStyle;

  @NonNull
  public final Button btnSaveTmdb;

  @NonNull
  public final Button btnSaveTvPlayback;

  @NonNull
  public final Button btnSeriesManage;

  @NonNull
  public final Button btnStartupCategories;

  /**
   * btnSubBigger and btnSubSmaller are bound as two independent views. Nothing here links them to
   * each other or to tvSubSizeValue, so any change to the size they control is made by the caller.
   */
  @NonNull
  public final Button btnSubBigger;

  @NonNull
  public final Button btnSubSmaller;

  @NonNull
  public final Button btnSubtitleLanguages;

  @NonNull
  public final Button btnTvManage;

  /**
   * Check boxes from here through cbTvShowLogo must be AppCompatCheckBox instances at runtime, not
   * merely CheckBox. If the layout declares a plain CheckBox, it becomes an AppCompatCheckBox only
   * when the inflater carries AppCompat's view factory. Inflating with any other inflater would
   * make bind fail its cast for that id.
   */
  @NonNull
  public final AppCompatCheckBox cbAudioAuto;

  @NonNull
  public final AppCompatCheckBox cbDoh;

  @NonNull
  public final AppCompatCheckBox cbDvrEnabled;

  @NonNull
  public final AppCompatCheckBox cbLastChannelToggle;

  @NonNull
  public final AppCompatCheckBox cbSubAuto;

  @NonNull
  public final AppCompatCheckBox cbSubBackground;

  @NonNull
  public final AppCompatCheckBox cbSubBold;

  @NonNull
  public final AppCompatCheckBox cbTvBigFont;

  @NonNull
  public final AppCompatCheckBox cbTvCompact;

  @NonNull
  public final AppCompatCheckBox cbTvShowEpg;

  @NonNull
  public final AppCompatCheckBox cbTvShowLogo;

  /**
   * Text fields from here through etTmdbLang are handed out as they are. Reading, parsing and
   * range-checking what was typed, including an empty box or a number too large for its target
   * type, is left entirely to the caller.
   */
  @NonNull
  public final AppCompatEditText etAudioLangs;

  @NonNull
  public final AppCompatEditText etEpgTimeShiftMinutes;

  @NonNull
  public final AppCompatEditText etMaxRetries;

  @NonNull
  public final AppCompatEditText etOsubApiKey;

  @NonNull
  public final AppCompatEditText etOsubPass;

  @NonNull
  public final AppCompatEditText etOsubUser;

  @NonNull
  public final AppCompatEditText etSubBackgroundOpacityPct;

  @NonNull
  public final AppCompatEditText etSubCacheDays;

  @NonNull
  public final AppCompatEditText etSubCacheMaxMb;

  @NonNull
  public final AppCompatEditText etSubDelayMs;

  @NonNull
  public final AppCompatEditText etSubPaddingPct;

  @NonNull
  public final AppCompatEditText etTmdbApiKey;

  @NonNull
  public final AppCompatEditText etTmdbLang;

  /**
   * Cards, rows and the shell are typed LinearLayout. Changing one of them in the layout to
   * another ViewGroup means changing its field, its constructor parameter and its local in bind
   * together. Otherwise bind fails the cast for that id.
   */
  @NonNull
  public final LinearLayout settingsAccountCard;

  @NonNull
  public final LinearLayout settingsAppearanceCard;

  @NonNull
  public final LinearLayout settingsAudioCard;

  /**
   * Labels and headers are bound as required views just like the controls. Removing any of them
   * from the layout makes bind throw, even though this class never reads or writes their text.
   */
  @NonNull
  public final TextView settingsBufferLabel;

  @NonNull
  public final TextView settingsCatalogHeader;

  @NonNull
  public final TextView settingsDecoderHelp;

  @NonNull
  public final TextView settingsDecoderLabel;

  @NonNull
  public final TextView settingsEpgShiftLabel;

  @NonNull
  public final TextView settingsEpgSourcesHeader;

  @NonNull
  public final TextView settingsLibraryHeader;

  @NonNull
  public final LinearLayout settingsLibraryPlaybackCard;

  @NonNull
  public final LinearLayout settingsMediaRow;

  /**
   * Both spacers are typed as plain View, so any view class under these ids passes the cast in
   * bind. Only their presence is checked.
   */
  @NonNull
  public final View settingsMediaSpacerOne;

  @NonNull
  public final View settingsMediaSpacerTwo;

  @NonNull
  public final LinearLayout settingsMetadataCard;

  /**
   * This RecyclerView is found by id but gets no adapter or layout manager here. It shows nothing
   * until the caller supplies both.
   */
  @NonNull
  public final RecyclerView settingsNav;

  @NonNull
  public final LinearLayout settingsNetworkCard;

  @NonNull
  public final LinearLayout settingsNetworkRow;

  @NonNull
  public final TextView settingsPageDescription;

  @NonNull
  public final TextView settingsPageTitle;

  @NonNull
  public final LinearLayout settingsPrimaryRow;

  @NonNull
  public final TextView settingsRemindersHeader;

  @NonNull
  public final TextView settingsRetriesLabel;

  /**
   * Bound from the snake_case id settings_root. The field uses the camelCase form, so the layout
   * and the Java code spell this view differently.
   */
  @NonNull
  public final LinearLayout settingsRoot;

  /**
   * Follows the same naming as settingsRoot and comes from the id settings_scroll.
   */
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * Is not looked up by id: bind fills it by casting the root view itself. It is therefore the
   * object that getRoot returns.
   */
  @NonNull
  public final LinearLayout settingsShell;

  @NonNull
  public final LinearLayout settingsStorageCard;

  @NonNull
  public final LinearLayout settingsSubtitleStyleCard;

  @NonNull
  public final LinearLayout settingsSubtitlesCard;

  /**
   * Spinners from here through spSubTextColor are stored without adapters. Until the caller sets
   * one, no item can be selected and getSelectedItemPosition reports AdapterView.INVALID_POSITION.
   */
  @NonNull
  public final Spinner spDecoderMode;

  @NonNull
  public final Spinner spDohProvider;

  @NonNull
  public final Spinner spLiveBuffer;

  @NonNull
  public final Spinner spSubEdgeStyle;

  @NonNull
  public final Spinner spSubTextColor;

  /**
   * Summary and status TextViews from here through tvVodCategoriesSummary show whatever text the
   * layout gives them until the caller sets their text.
   */
  @NonNull
  public final TextView tvAppLanguageSummary;

  @NonNull
  public final TextView tvAppearanceSummary;

  @NonNull
  public final TextView tvDeviceProfileSummary;

  @NonNull
  public final TextView tvEpgRefreshStatus;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvSubSizeValue;

  @NonNull
  public final TextView tvTvCategoriesSummary;

  @NonNull
  public final TextView tvVodCategoriesSummary;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnAppLanguage,
      @NonNull Button btnAppearanceStudio, @NonNull Button btnBackupExport,
      @NonNull Button btnBackupImport, @NonNull Button btnClearCache,
      @NonNull Button btnClearSubCache, @NonNull Button btnDeviceCompatibility,
      @NonNull Button btnDvrRecordings, @NonNull Button btnEpgMappings,
      @NonNull Button btnExportDiagnostics, @NonNull Button btnLogout,
      @NonNull Button btnMoviesManage, @NonNull Button btnProfiles, @NonNull Button btnRefreshCatalog,
      @NonNull Button btnRefreshEpg, @NonNull Button btnRefreshNow, @NonNull Button btnReminders,
      @NonNull Button btnSaveAudio, @NonNull Button btnSaveNetwork, @NonNull Button btnSaveOsub,
      @NonNull Button btnSaveSubtitleStyle, @NonNull Button btnSaveTmdb,
      @NonNull Button btnSaveTvPlayback, @NonNull Button btnSeriesManage,
      @NonNull Button btnStartupCategories, @NonNull Button btnSubBigger,
      @NonNull Button btnSubSmaller, @NonNull Button btnSubtitleLanguages,
      @NonNull Button btnTvManage, @NonNull AppCompatCheckBox cbAudioAuto,
      @NonNull AppCompatCheckBox cbDoh, @NonNull AppCompatCheckBox cbDvrEnabled,
      @NonNull AppCompatCheckBox cbLastChannelToggle, @NonNull AppCompatCheckBox cbSubAuto,
      @NonNull AppCompatCheckBox cbSubBackground, @NonNull AppCompatCheckBox cbSubBold,
      @NonNull AppCompatCheckBox cbTvBigFont, @NonNull AppCompatCheckBox cbTvCompact,
      @NonNull AppCompatCheckBox cbTvShowEpg, @NonNull AppCompatCheckBox cbTvShowLogo,
      @NonNull AppCompatEditText etAudioLangs, @NonNull AppCompatEditText etEpgTimeShiftMinutes,
      @NonNull AppCompatEditText etMaxRetries, @NonNull AppCompatEditText etOsubApiKey,
      @NonNull AppCompatEditText etOsubPass, @NonNull AppCompatEditText etOsubUser,
      @NonNull AppCompatEditText etSubBackgroundOpacityPct, @NonNull AppCompatEditText etSubCacheDays,
      @NonNull AppCompatEditText etSubCacheMaxMb, @NonNull AppCompatEditText etSubDelayMs,
      @NonNull AppCompatEditText etSubPaddingPct, @NonNull AppCompatEditText etTmdbApiKey,
      @NonNull AppCompatEditText etTmdbLang, @NonNull LinearLayout settingsAccountCard,
      @NonNull LinearLayout settingsAppearanceCard, @NonNull LinearLayout settingsAudioCard,
      @NonNull TextView settingsBufferLabel, @NonNull TextView settingsCatalogHeader,
      @NonNull TextView settingsDecoderHelp, @NonNull TextView settingsDecoderLabel,
      @NonNull TextView settingsEpgShiftLabel, @NonNull TextView settingsEpgSourcesHeader,
      @NonNull TextView settingsLibraryHeader, @NonNull LinearLayout settingsLibraryPlaybackCard,
      @NonNull LinearLayout settingsMediaRow, @NonNull View settingsMediaSpacerOne,
      @NonNull View settingsMediaSpacerTwo, @NonNull LinearLayout settingsMetadataCard,
      @NonNull RecyclerView settingsNav, @NonNull LinearLayout settingsNetworkCard,
      @NonNull LinearLayout settingsNetworkRow, @NonNull TextView settingsPageDescription,
      @NonNull TextView settingsPageTitle, @NonNull LinearLayout settingsPrimaryRow,
      @NonNull TextView settingsRemindersHeader, @NonNull TextView settingsRetriesLabel,
      @NonNull LinearLayout settingsRoot, @NonNull ScrollView settingsScroll,
      @NonNull LinearLayout settingsShell, @NonNull LinearLayout settingsStorageCard,
      @NonNull LinearLayout settingsSubtitleStyleCard, @NonNull LinearLayout settingsSubtitlesCard,
      @NonNull Spinner spDecoderMode, @NonNull Spinner spDohProvider, @NonNull Spinner spLiveBuffer,
      @NonNull Spinner spSubEdgeStyle, @NonNull Spinner spSubTextColor,
      @NonNull TextView tvAppLanguageSummary, @NonNull TextView tvAppearanceSummary,
      @NonNull TextView tvDeviceProfileSummary, @NonNull TextView tvEpgRefreshStatus,
      @NonNull TextView tvLastSync, @NonNull TextView tvSubSizeValue,
      @NonNull TextView tvTvCategoriesSummary, @NonNull TextView tvVodCategoriesSummary) {
    // bind passes one reference to both rootView and settingsShell, which is why the two fields
    // always hold one and the same object.
    this.rootView = rootView;
    this.btnAppLanguage = btnAppLanguage;
    this.btnAppearanceStudio = btnAppearanceStudio;
    this.btnBackupExport = btnBackupExport;
    this.btnBackupImport = btnBackupImport;
    this.btnClearCache = btnClearCache;
    this.btnClearSubCache = btnClearSubCache;
    this.btnDeviceCompatibility = btnDeviceCompatibility;
    this.btnDvrRecordings = btnDvrRecordings;
    this.btnEpgMappings = btnEpgMappings;
    this.btnExportDiagnostics = btnExportDiagnostics;
    this.btnLogout = btnLogout;
    this.btnMoviesManage = btnMoviesManage;
    this.btnProfiles = btnProfiles;
    this.btnRefreshCatalog = btnRefreshCatalog;
    this.btnRefreshEpg = btnRefreshEpg;
    this.btnRefreshNow = btnRefreshNow;
    this.btnReminders = btnReminders;
    this.btnSaveAudio = btnSaveAudio;
    this.btnSaveNetwork = btnSaveNetwork;
    this.btnSaveOsub = btnSaveOsub;
    this.btnSaveSubtitleStyle = btnSaveSubtitleStyle;
    this.btnSaveTmdb = btnSaveTmdb;
    this.btnSaveTvPlayback = btnSaveTvPlayback;
    this.btnSeriesManage = btnSeriesManage;
    this.btnStartupCategories = btnStartupCategories;
    this.btnSubBigger = btnSubBigger;
    this.btnSubSmaller = btnSubSmaller;
    this.btnSubtitleLanguages = btnSubtitleLanguages;
    this.btnTvManage = btnTvManage;
    this.cbAudioAuto = cbAudioAuto;
    this.cbDoh = cbDoh;
    this.cbDvrEnabled = cbDvrEnabled;
    this.cbLastChannelToggle = cbLastChannelToggle;
    this.cbSubAuto = cbSubAuto;
    this.cbSubBackground = cbSubBackground;
    this.cbSubBold = cbSubBold;
    this.cbTvBigFont = cbTvBigFont;
    this.cbTvCompact = cbTvCompact;
    this.cbTvShowEpg = cbTvShowEpg;
    this.cbTvShowLogo = cbTvShowLogo;
    this.etAudioLangs = etAudioLangs;
    this.etEpgTimeShiftMinutes = etEpgTimeShiftMinutes;
    this.etMaxRetries = etMaxRetries;
    this.etOsubApiKey = etOsubApiKey;
    this.etOsubPass = etOsubPass;
    this.etOsubUser = etOsubUser;
    this.etSubBackgroundOpacityPct = etSubBackgroundOpacityPct;
    this.etSubCacheDays = etSubCacheDays;
    this.etSubCacheMaxMb = etSubCacheMaxMb;
    this.etSubDelayMs = etSubDelayMs;
    this.etSubPaddingPct = etSubPaddingPct;
    this.etTmdbApiKey = etTmdbApiKey;
    this.etTmdbLang = etTmdbLang;
    this.settingsAccountCard = settingsAccountCard;
    this.settingsAppearanceCard = settingsAppearanceCard;
    this.settingsAudioCard = settingsAudioCard;
    this.settingsBufferLabel = settingsBufferLabel;
    this.settingsCatalogHeader = settingsCatalogHeader;
    this.settingsDecoderHelp = settingsDecoderHelp;
    this.settingsDecoderLabel = settingsDecoderLabel;
    this.settingsEpgShiftLabel = settingsEpgShiftLabel;
    this.settingsEpgSourcesHeader = settingsEpgSourcesHeader;
    this.settingsLibraryHeader = settingsLibraryHeader;
    this.settingsLibraryPlaybackCard = settingsLibraryPlaybackCard;
    this.settingsMediaRow = settingsMediaRow;
    this.settingsMediaSpacerOne = settingsMediaSpacerOne;
    this.settingsMediaSpacerTwo = settingsMediaSpacerTwo;
    this.settingsMetadataCard = settingsMetadataCard;
    this.settingsNav = settingsNav;
    this.settingsNetworkCard = settingsNetworkCard;
    this.settingsNetworkRow = settingsNetworkRow;
    this.settingsPageDescription = settingsPageDescription;
    this.settingsPageTitle = settingsPageTitle;
    this.settingsPrimaryRow = settingsPrimaryRow;
    this.settingsRemindersHeader = settingsRemindersHeader;
    this.settingsRetriesLabel = settingsRetriesLabel;
    this.settingsRoot = settingsRoot;
    this.settingsScroll = settingsScroll;
    this.settingsShell = settingsShell;
    this.settingsStorageCard = settingsStorageCard;
    this.settingsSubtitleStyleCard = settingsSubtitleStyleCard;
    this.settingsSubtitlesCard = settingsSubtitlesCard;
    this.spDecoderMode = spDecoderMode;
    this.spDohProvider = spDohProvider;
    this.spLiveBuffer = spLiveBuffer;
    this.spSubEdgeStyle = spSubEdgeStyle;
    this.spSubTextColor = spSubTextColor;
    this.tvAppLanguageSummary = tvAppLanguageSummary;
    this.tvAppearanceSummary = tvAppearanceSummary;
    this.tvDeviceProfileSummary = tvDeviceProfileSummary;
    this.tvEpgRefreshStatus = tvEpgRefreshStatus;
    this.tvLastSync = tvLastSync;
    this.tvSubSizeValue = tvSubSizeValue;
    this.tvTvCategoriesSummary = tvTvCategoriesSummary;
    this.tvVodCategoriesSummary = tvVodCategoriesSummary;
  }

  /**
   * Returns the root stored at construction, the same object on every call. It is the top of the
   * tree in which every other field was found.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Without a parent, LayoutInflater cannot build
   * layout params for the root, so the root's layout_ attributes from the XML are dropped. The
   * caller's container then decides the root's size when the root is added.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the intended parent lets the inflater turn the root's layout_ attributes into
   * LayoutParams for that parent, even when attachToParent is false. When attachToParent is true,
   * parent must be non-null, because it is dereferenced at addView.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. LayoutInflater.inflate returns the parent instead
    // of the new root when it attaches, so passing false keeps root pointing at the inflated
    // LinearLayout. Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Example: inflate(inflater, container, true) adds the new LinearLayout as the last child of
    // container and then binds it. With false, the caller must add getRoot() to a container
    // itself.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView. When bind throws for a missing id, the root has already been added
    // to parent.
    return bind(root);
  }

  /**
   * rootView must be the top of a tree carrying all of this layout's ids, and it must be a
   * LinearLayout. Each call returns a new binding, so two calls on the same root give two bindings
   * holding the same views.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup with an error.
    int id;
    // Each break to this label skips the return below and continues to the error code after the
    // block. At that point id still holds the identifier whose lookup failed. The label and the
    // local variable share a name but live in separate Java namespaces, so they don't clash.
    missingId: {
      // id is set before each lookup so the error path can name exactly this view if the lookup
      // returns null. An id missing from R stops compilation here, while an id present in R but
      // absent from this tree fails only at runtime.
      id = R.id.btnAppLanguage;
      // findChildViewById searches only below rootView: it walks the root's children and their
      // descendants and never tests the root itself. It returns null when nothing matches. When
      // the layout repeats an id, the first match found in child order wins.
      Button btnAppLanguage = ViewBindings.findChildViewById(rootView, id);
      // If rootView is a leaf view rather than a ViewGroup, this first lookup already returns
      // null, so the error names btnAppLanguage instead of reporting a cast failure.
      if (btnAppLanguage == null) {
        break missingId;
      }

      id = R.id.btnAppearanceStudio;
      Button btnAppearanceStudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAppearanceStudio == null) {
        break missingId;
      }

      id = R.id.btnBackupExport;
      Button btnBackupExport = ViewBindings.findChildViewById(rootView, id);
      if (btnBackupExport == null) {
        break missingId;
      }

      id = R.id.btnBackupImport;
      Button btnBackupImport = ViewBindings.findChildViewById(rootView, id);
      if (btnBackupImport == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnClearSubCache;
      Button btnClearSubCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSubCache == null) {
        break missingId;
      }

      id = R.id.btnDeviceCompatibility;
      Button btnDeviceCompatibility = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceCompatibility == null) {
        break missingId;
      }

      id = R.id.btnDvrRecordings;
      Button btnDvrRecordings = ViewBindings.findChildViewById(rootView, id);
      if (btnDvrRecordings == null) {
        break missingId;
      }

      id = R.id.btnEpgMappings;
      Button btnEpgMappings = ViewBindings.findChildViewById(rootView, id);
      if (btnEpgMappings == null) {
        break missingId;
      }

      id = R.id.btnExportDiagnostics;
      Button btnExportDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnExportDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMoviesManage;
      Button btnMoviesManage = ViewBindings.findChildViewById(rootView, id);
      if (btnMoviesManage == null) {
        break missingId;
      }

      id = R.id.btnProfiles;
      Button btnProfiles = ViewBindings.findChildViewById(rootView, id);
      if (btnProfiles == null) {
        break missingId;
      }

      id = R.id.btnRefreshCatalog;
      Button btnRefreshCatalog = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshCatalog == null) {
        break missingId;
      }

      id = R.id.btnRefreshEpg;
      Button btnRefreshEpg = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshEpg == null) {
        break missingId;
      }

      id = R.id.btnRefreshNow;
      Button btnRefreshNow = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshNow == null) {
        break missingId;
      }

      id = R.id.btnReminders;
      Button btnReminders = ViewBindings.findChildViewById(rootView, id);
      if (btnReminders == null) {
        break missingId;
      }

      id = R.id.btnSaveAudio;
      Button btnSaveAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAudio == null) {
        break missingId;
      }

      id = R.id.btnSaveNetwork;
      Button btnSaveNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveNetwork == null) {
        break missingId;
      }

      id = R.id.btnSaveOsub;
      Button btnSaveOsub = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveOsub == null) {
        break missingId;
      }

      id = R.id.btnSaveSubtitleStyle;
      Button btnSaveSubtitleStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSubtitleStyle == null) {
        break missingId;
      }

      id = R.id.btnSaveTmdb;
      Button btnSaveTmdb = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTmdb == null) {
        break missingId;
      }

      id = R.id.btnSaveTvPlayback;
      Button btnSaveTvPlayback = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTvPlayback == null) {
        break missingId;
      }

      id = R.id.btnSeriesManage;
      Button btnSeriesManage = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesManage == null) {
        break missingId;
      }

      id = R.id.btnStartupCategories;
      Button btnStartupCategories = ViewBindings.findChildViewById(rootView, id);
      if (btnStartupCategories == null) {
        break missingId;
      }

      id = R.id.btnSubBigger;
      Button btnSubBigger = ViewBindings.findChildViewById(rootView, id);
      if (btnSubBigger == null) {
        break missingId;
      }

      id = R.id.btnSubSmaller;
      Button btnSubSmaller = ViewBindings.findChildViewById(rootView, id);
      if (btnSubSmaller == null) {
        break missingId;
      }

      id = R.id.btnSubtitleLanguages;
      Button btnSubtitleLanguages = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitleLanguages == null) {
        break missingId;
      }

      id = R.id.btnTvManage;
      Button btnTvManage = ViewBindings.findChildViewById(rootView, id);
      if (btnTvManage == null) {
        break missingId;
      }

      // From here on, the locals are typed AppCompatCheckBox. A wrong class under one of these ids
      // throws ClassCastException at the assignment, outside the labeled block's error path, so
      // that message does not name the id.
      id = R.id.cbAudioAuto;
      AppCompatCheckBox cbAudioAuto = ViewBindings.findChildViewById(rootView, id);
      if (cbAudioAuto == null) {
        break missingId;
      }

      id = R.id.cbDoh;
      AppCompatCheckBox cbDoh = ViewBindings.findChildViewById(rootView, id);
      if (cbDoh == null) {
        break missingId;
      }

      id = R.id.cbDvrEnabled;
      AppCompatCheckBox cbDvrEnabled = ViewBindings.findChildViewById(rootView, id);
      if (cbDvrEnabled == null) {
        break missingId;
      }

      id = R.id.cbLastChannelToggle;
      AppCompatCheckBox cbLastChannelToggle = ViewBindings.findChildViewById(rootView, id);
      if (cbLastChannelToggle == null) {
        break missingId;
      }

      id = R.id.cbSubAuto;
      AppCompatCheckBox cbSubAuto = ViewBindings.findChildViewById(rootView, id);
      if (cbSubAuto == null) {
        break missingId;
      }

      id = R.id.cbSubBackground;
      AppCompatCheckBox cbSubBackground = ViewBindings.findChildViewById(rootView, id);
      if (cbSubBackground == null) {
        break missingId;
      }

      id = R.id.cbSubBold;
      AppCompatCheckBox cbSubBold = ViewBindings.findChildViewById(rootView, id);
      if (cbSubBold == null) {
        break missingId;
      }

      id = R.id.cbTvBigFont;
      AppCompatCheckBox cbTvBigFont = ViewBindings.findChildViewById(rootView, id);
      if (cbTvBigFont == null) {
        break missingId;
      }

      id = R.id.cbTvCompact;
      AppCompatCheckBox cbTvCompact = ViewBindings.findChildViewById(rootView, id);
      if (cbTvCompact == null) {
        break missingId;
      }

      id = R.id.cbTvShowEpg;
      AppCompatCheckBox cbTvShowEpg = ViewBindings.findChildViewById(rootView, id);
      if (cbTvShowEpg == null) {
        break missingId;
      }

      id = R.id.cbTvShowLogo;
      AppCompatCheckBox cbTvShowLogo = ViewBindings.findChildViewById(rootView, id);
      if (cbTvShowLogo == null) {
        break missingId;
      }

      // Text-field lookups follow the same pattern. A wrong class fails with a ClassCastException,
      // while an absent id breaks to the missing-view error.
      id = R.id.etAudioLangs;
      AppCompatEditText etAudioLangs = ViewBindings.findChildViewById(rootView, id);
      if (etAudioLangs == null) {
        break missingId;
      }

      id = R.id.etEpgTimeShiftMinutes;
      AppCompatEditText etEpgTimeShiftMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etEpgTimeShiftMinutes == null) {
        break missingId;
      }

      id = R.id.etMaxRetries;
      AppCompatEditText etMaxRetries = ViewBindings.findChildViewById(rootView, id);
      if (etMaxRetries == null) {
        break missingId;
      }

      id = R.id.etOsubApiKey;
      AppCompatEditText etOsubApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etOsubApiKey == null) {
        break missingId;
      }

      id = R.id.etOsubPass;
      AppCompatEditText etOsubPass = ViewBindings.findChildViewById(rootView, id);
      if (etOsubPass == null) {
        break missingId;
      }

      id = R.id.etOsubUser;
      AppCompatEditText etOsubUser = ViewBindings.findChildViewById(rootView, id);
      if (etOsubUser == null) {
        break missingId;
      }

      id = R.id.etSubBackgroundOpacityPct;
      AppCompatEditText etSubBackgroundOpacityPct = ViewBindings.findChildViewById(rootView, id);
      if (etSubBackgroundOpacityPct == null) {
        break missingId;
      }

      id = R.id.etSubCacheDays;
      AppCompatEditText etSubCacheDays = ViewBindings.findChildViewById(rootView, id);
      if (etSubCacheDays == null) {
        break missingId;
      }

      id = R.id.etSubCacheMaxMb;
      AppCompatEditText etSubCacheMaxMb = ViewBindings.findChildViewById(rootView, id);
      if (etSubCacheMaxMb == null) {
        break missingId;
      }

      id = R.id.etSubDelayMs;
      AppCompatEditText etSubDelayMs = ViewBindings.findChildViewById(rootView, id);
      if (etSubDelayMs == null) {
        break missingId;
      }

      id = R.id.etSubPaddingPct;
      AppCompatEditText etSubPaddingPct = ViewBindings.findChildViewById(rootView, id);
      if (etSubPaddingPct == null) {
        break missingId;
      }

      id = R.id.etTmdbApiKey;
      AppCompatEditText etTmdbApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etTmdbApiKey == null) {
        break missingId;
      }

      id = R.id.etTmdbLang;
      AppCompatEditText etTmdbLang = ViewBindings.findChildViewById(rootView, id);
      if (etTmdbLang == null) {
        break missingId;
      }

      // Container lookups begin here. Each is cast to LinearLayout on assignment, matching its
      // field type.
      id = R.id.settingsAccountCard;
      LinearLayout settingsAccountCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsAccountCard == null) {
        break missingId;
      }

      id = R.id.settingsAppearanceCard;
      LinearLayout settingsAppearanceCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppearanceCard == null) {
        break missingId;
      }

      id = R.id.settingsAudioCard;
      LinearLayout settingsAudioCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsAudioCard == null) {
        break missingId;
      }

      id = R.id.settingsBufferLabel;
      TextView settingsBufferLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsBufferLabel == null) {
        break missingId;
      }

      id = R.id.settingsCatalogHeader;
      TextView settingsCatalogHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsCatalogHeader == null) {
        break missingId;
      }

      id = R.id.settingsDecoderHelp;
      TextView settingsDecoderHelp = ViewBindings.findChildViewById(rootView, id);
      if (settingsDecoderHelp == null) {
        break missingId;
      }

      id = R.id.settingsDecoderLabel;
      TextView settingsDecoderLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsDecoderLabel == null) {
        break missingId;
      }

      id = R.id.settingsEpgShiftLabel;
      TextView settingsEpgShiftLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsEpgShiftLabel == null) {
        break missingId;
      }

      id = R.id.settingsEpgSourcesHeader;
      TextView settingsEpgSourcesHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsEpgSourcesHeader == null) {
        break missingId;
      }

      id = R.id.settingsLibraryHeader;
      TextView settingsLibraryHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsLibraryHeader == null) {
        break missingId;
      }

      id = R.id.settingsLibraryPlaybackCard;
      LinearLayout settingsLibraryPlaybackCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsLibraryPlaybackCard == null) {
        break missingId;
      }

      id = R.id.settingsMediaRow;
      LinearLayout settingsMediaRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsMediaRow == null) {
        break missingId;
      }

      // These two lookups can only fail by returning null, since any view under the id satisfies
      // the View type.
      id = R.id.settingsMediaSpacerOne;
      View settingsMediaSpacerOne = ViewBindings.findChildViewById(rootView, id);
      if (settingsMediaSpacerOne == null) {
        break missingId;
      }

      id = R.id.settingsMediaSpacerTwo;
      View settingsMediaSpacerTwo = ViewBindings.findChildViewById(rootView, id);
      if (settingsMediaSpacerTwo == null) {
        break missingId;
      }

      id = R.id.settingsMetadataCard;
      LinearLayout settingsMetadataCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsMetadataCard == null) {
        break missingId;
      }

      // The RecyclerView lookup is checked like the others. Its emptiness at this point doesn't
      // matter, only its presence.
      id = R.id.settingsNav;
      RecyclerView settingsNav = ViewBindings.findChildViewById(rootView, id);
      if (settingsNav == null) {
        break missingId;
      }

      id = R.id.settingsNetworkCard;
      LinearLayout settingsNetworkCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsNetworkCard == null) {
        break missingId;
      }

      id = R.id.settingsNetworkRow;
      LinearLayout settingsNetworkRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsNetworkRow == null) {
        break missingId;
      }

      id = R.id.settingsPageDescription;
      TextView settingsPageDescription = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageDescription == null) {
        break missingId;
      }

      id = R.id.settingsPageTitle;
      TextView settingsPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageTitle == null) {
        break missingId;
      }

      id = R.id.settingsPrimaryRow;
      LinearLayout settingsPrimaryRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrimaryRow == null) {
        break missingId;
      }

      id = R.id.settingsRemindersHeader;
      TextView settingsRemindersHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsRemindersHeader == null) {
        break missingId;
      }

      id = R.id.settingsRetriesLabel;
      TextView settingsRetriesLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsRetriesLabel == null) {
        break missingId;
      }

      // The id here is R.id.settings_root, not a camelCase id. Renaming it in the layout renames
      // the R field and changes this line.
      id = R.id.settings_root;
      LinearLayout settingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (settingsRoot == null) {
        break missingId;
      }

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      // The root is taken by a cast, not a lookup, because findChildViewById never matches the
      // root itself. No null check is needed since rootView is the argument. A root that is some
      // other ViewGroup throws ClassCastException here, but only after every earlier lookup has
      // succeeded.
      LinearLayout settingsShell = (LinearLayout) rootView;

      id = R.id.settingsStorageCard;
      LinearLayout settingsStorageCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsStorageCard == null) {
        break missingId;
      }

      id = R.id.settingsSubtitleStyleCard;
      LinearLayout settingsSubtitleStyleCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsSubtitleStyleCard == null) {
        break missingId;
      }

      id = R.id.settingsSubtitlesCard;
      LinearLayout settingsSubtitlesCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsSubtitlesCard == null) {
        break missingId;
      }

      // Spinner lookups need the runtime class to be Spinner or a subclass, or the assignment's
      // cast fails.
      id = R.id.spDecoderMode;
      Spinner spDecoderMode = ViewBindings.findChildViewById(rootView, id);
      if (spDecoderMode == null) {
        break missingId;
      }

      id = R.id.spDohProvider;
      Spinner spDohProvider = ViewBindings.findChildViewById(rootView, id);
      if (spDohProvider == null) {
        break missingId;
      }

      id = R.id.spLiveBuffer;
      Spinner spLiveBuffer = ViewBindings.findChildViewById(rootView, id);
      if (spLiveBuffer == null) {
        break missingId;
      }

      id = R.id.spSubEdgeStyle;
      Spinner spSubEdgeStyle = ViewBindings.findChildViewById(rootView, id);
      if (spSubEdgeStyle == null) {
        break missingId;
      }

      id = R.id.spSubTextColor;
      Spinner spSubTextColor = ViewBindings.findChildViewById(rootView, id);
      if (spSubTextColor == null) {
        break missingId;
      }

      // Summary TextView lookups follow the same required-view rule as the labels.
      id = R.id.tvAppLanguageSummary;
      TextView tvAppLanguageSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvAppLanguageSummary == null) {
        break missingId;
      }

      id = R.id.tvAppearanceSummary;
      TextView tvAppearanceSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvAppearanceSummary == null) {
        break missingId;
      }

      id = R.id.tvDeviceProfileSummary;
      TextView tvDeviceProfileSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceProfileSummary == null) {
        break missingId;
      }

      id = R.id.tvEpgRefreshStatus;
      TextView tvEpgRefreshStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgRefreshStatus == null) {
        break missingId;
      }

      id = R.id.tvLastSync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tvSubSizeValue;
      TextView tvSubSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSubSizeValue == null) {
        break missingId;
      }

      id = R.id.tvTvCategoriesSummary;
      TextView tvTvCategoriesSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvTvCategoriesSummary == null) {
        break missingId;
      }

      // This is the last lookup. Getting past it means every required view exists and has the
      // expected type.
      id = R.id.tvVodCategoriesSummary;
      TextView tvVodCategoriesSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvVodCategoriesSummary == null) {
        break missingId;
      }

      // The root is cast again for the rootView field. Arguments are positional and many share a
      // type, so swapping two of the same type, such as two Buttons, would still compile but store
      // each view in the other's field.
      return new FragmentSettingsBinding((LinearLayout) rootView, btnAppLanguage,
          btnAppearanceStudio, btnBackupExport, btnBackupImport, btnClearCache, btnClearSubCache,
          btnDeviceCompatibility, btnDvrRecordings, btnEpgMappings, btnExportDiagnostics,
          btnLogout, btnMoviesManage, btnProfiles, btnRefreshCatalog, btnRefreshEpg, btnRefreshNow,
          btnReminders, btnSaveAudio, btnSaveNetwork, btnSaveOsub, btnSaveSubtitleStyle, btnSaveTmdb,
          btnSaveTvPlayback, btnSeriesManage, btnStartupCategories, btnSubBigger, btnSubSmaller,
          btnSubtitleLanguages, btnTvManage, cbAudioAuto, cbDoh, cbDvrEnabled, cbLastChannelToggle,
          cbSubAuto, cbSubBackground, cbSubBold, cbTvBigFont, cbTvCompact, cbTvShowEpg,
          cbTvShowLogo, etAudioLangs, etEpgTimeShiftMinutes, etMaxRetries, etOsubApiKey,
          etOsubPass, etOsubUser, etSubBackgroundOpacityPct, etSubCacheDays, etSubCacheMaxMb,
          etSubDelayMs, etSubPaddingPct, etTmdbApiKey, etTmdbLang, settingsAccountCard,
          settingsAppearanceCard, settingsAudioCard, settingsBufferLabel, settingsCatalogHeader,
          settingsDecoderHelp, settingsDecoderLabel, settingsEpgShiftLabel, settingsEpgSourcesHeader,
          settingsLibraryHeader, settingsLibraryPlaybackCard, settingsMediaRow, settingsMediaSpacerOne,
          settingsMediaSpacerTwo, settingsMetadataCard, settingsNav, settingsNetworkCard,
          settingsNetworkRow, settingsPageDescription, settingsPageTitle, settingsPrimaryRow,
          settingsRemindersHeader, settingsRetriesLabel, settingsRoot, settingsScroll,
          settingsShell, settingsStorageCard, settingsSubtitleStyleCard, settingsSubtitlesCard,
          spDecoderMode, spDohProvider, spLiveBuffer, spSubEdgeStyle, spSubTextColor,
          tvAppLanguageSummary, tvAppearanceSummary, tvDeviceProfileSummary, tvEpgRefreshStatus,
          tvLastSync, tvSubSizeValue, tvTvCategoriesSummary, tvVodCategoriesSummary);
    }
    // Reached only through a break, with id holding the failed identifier. getResourceName returns
    // the package:type/entry form. For example, a missing btnLogout yields a name ending in
    // :id/btnLogout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a layout lacking any required view fails at bind time
    // rather than when a field is first used. The message is the fixed prefix joined by concat
    // with the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
