/*
 * Holds typed references to the twenty-two views under the activity_device_compatibility layout
 * root so callers can use them without their own id lookups. Either inflate overload turns the
 * layout resource into a view tree and passes its root to bind. bind looks up every view by id,
 * stops at the first one that is missing and throws, and otherwise builds the holder through the
 * private constructor. The instance keeps no other state: each field is set once and read
 * directly, and getRoot gives the tree's top LinearLayout.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Instances come only from the static inflate and bind methods because the constructor is private,
 * so every instance has passed the full set of id checks in bind.
 */
public final class ActivityDeviceCompatibilityBinding implements ViewBinding {
  /**
   * Top of the view tree. It is a LinearLayout because bind casts the view it is handed to that
   * type, and it is exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field here, this is set exactly once in the constructor and is never null,
   * because bind returns an instance only after every lookup has succeeded.
   */
  @NonNull
  public final Button btnDeviceBack;

  @NonNull
  public final Button btnIdentityAutoFind;

  @NonNull
  public final Button btnIdentityReset;

  @NonNull
  public final Button btnIdentitySave;

  @NonNull
  public final Button btnIdentityTest;

  @NonNull
  public final AppCompatCheckBox cbIdentityRedirects;

  @NonNull
  public final ScrollView deviceCompatibilityScroll;

  @NonNull
  public final AppCompatEditText etIdentityAccept;

  @NonNull
  public final AppCompatEditText etIdentityAllowedHosts;

  @NonNull
  public final AppCompatEditText etIdentityCustomHeaders;

  @NonNull
  public final AppCompatEditText etIdentityLanguage;

  @NonNull
  public final AppCompatEditText etIdentityOrigin;

  @NonNull
  public final AppCompatEditText etIdentityReferer;

  @NonNull
  public final AppCompatEditText etIdentityUserAgent;

  @NonNull
  public final Spinner spIdentityCategory;

  @NonNull
  public final Spinner spIdentityEncoding;

  @NonNull
  public final Spinner spIdentityHttp;

  @NonNull
  public final Spinner spIdentityPreset;

  @NonNull
  public final Spinner spIdentityTls;

  @NonNull
  public final TextView tvIdentityTestStatus;

  @NonNull
  public final TextView tvPresetCount;

  @NonNull
  public final TextView tvProviderHost;

  /**
   * Stores the already-found views as given and does no lookups or checks of its own, so the
   * non-null guarantee comes entirely from bind.
   */
  private ActivityDeviceCompatibilityBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDeviceBack, @NonNull Button btnIdentityAutoFind,
      @NonNull Button btnIdentityReset, @NonNull Button btnIdentitySave,
      @NonNull Button btnIdentityTest, @NonNull AppCompatCheckBox cbIdentityRedirects,
      @NonNull ScrollView deviceCompatibilityScroll, @NonNull AppCompatEditText etIdentityAccept,
      @NonNull AppCompatEditText etIdentityAllowedHosts,
      @NonNull AppCompatEditText etIdentityCustomHeaders,
      @NonNull AppCompatEditText etIdentityLanguage, @NonNull AppCompatEditText etIdentityOrigin,
      @NonNull AppCompatEditText etIdentityReferer, @NonNull AppCompatEditText etIdentityUserAgent,
      @NonNull Spinner spIdentityCategory, @NonNull Spinner spIdentityEncoding,
      @NonNull Spinner spIdentityHttp, @NonNull Spinner spIdentityPreset,
      @NonNull Spinner spIdentityTls, @NonNull TextView tvIdentityTestStatus,
      @NonNull TextView tvPresetCount, @NonNull TextView tvProviderHost) {
    this.rootView = rootView;
    this.btnDeviceBack = btnDeviceBack;
    this.btnIdentityAutoFind = btnIdentityAutoFind;
    this.btnIdentityReset = btnIdentityReset;
    this.btnIdentitySave = btnIdentitySave;
    this.btnIdentityTest = btnIdentityTest;
    this.cbIdentityRedirects = cbIdentityRedirects;
    this.deviceCompatibilityScroll = deviceCompatibilityScroll;
    this.etIdentityAccept = etIdentityAccept;
    this.etIdentityAllowedHosts = etIdentityAllowedHosts;
    this.etIdentityCustomHeaders = etIdentityCustomHeaders;
    this.etIdentityLanguage = etIdentityLanguage;
    this.etIdentityOrigin = etIdentityOrigin;
    this.etIdentityReferer = etIdentityReferer;
    this.etIdentityUserAgent = etIdentityUserAgent;
    this.spIdentityCategory = spIdentityCategory;
    this.spIdentityEncoding = spIdentityEncoding;
    this.spIdentityHttp = spIdentityHttp;
    this.spIdentityPreset = spIdentityPreset;
    this.spIdentityTls = spIdentityTls;
    this.tvIdentityTestStatus = tvIdentityTestStatus;
    this.tvPresetCount = tvPresetCount;
    this.tvProviderHost = tvProviderHost;
  }

  /**
   * Returns the stored LinearLayout, the same object on every call, which is the whole tree that
   * callers attach or show.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and is left detached;
   * the caller must attach it itself.
   */
  @NonNull
  public static ActivityDeviceCompatibilityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceCompatibilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own root rather
    // than parent, which bind needs both to find the children and to cast to LinearLayout. When
    // parent is given, it still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_device_compatibility, parent, false);
    // Attaching here instead of through the inflater keeps the return value the layout root. This
    // step calls parent.addView, so attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree already inflated from this layout. rootView must be a LinearLayout and
   * must contain a view for each id below; otherwise an exception is thrown and no instance is
   * made.
   */
  @NonNull
  public static ActivityDeviceCompatibilityBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Ids are checked in the order the fields are declared, and the checks stop at the first miss.
    // For example, if btnIdentitySave were missing, the three buttons before it would be found and
    // then dropped, and id would still hold R.id.btnIdentitySave when the block is left.
    missingId: {
      id = R.id.btnDeviceBack;
      Button btnDeviceBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceBack == null) {
        break missingId;
      }

      id = R.id.btnIdentityAutoFind;
      Button btnIdentityAutoFind = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentityAutoFind == null) {
        break missingId;
      }

      id = R.id.btnIdentityReset;
      Button btnIdentityReset = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentityReset == null) {
        break missingId;
      }

      id = R.id.btnIdentitySave;
      Button btnIdentitySave = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentitySave == null) {
        break missingId;
      }

      id = R.id.btnIdentityTest;
      Button btnIdentityTest = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentityTest == null) {
        break missingId;
      }

      id = R.id.cbIdentityRedirects;
      AppCompatCheckBox cbIdentityRedirects = ViewBindings.findChildViewById(rootView, id);
      if (cbIdentityRedirects == null) {
        break missingId;
      }

      id = R.id.deviceCompatibilityScroll;
      ScrollView deviceCompatibilityScroll = ViewBindings.findChildViewById(rootView, id);
      if (deviceCompatibilityScroll == null) {
        break missingId;
      }

      id = R.id.etIdentityAccept;
      AppCompatEditText etIdentityAccept = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityAccept == null) {
        break missingId;
      }

      id = R.id.etIdentityAllowedHosts;
      AppCompatEditText etIdentityAllowedHosts = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityAllowedHosts == null) {
        break missingId;
      }

      id = R.id.etIdentityCustomHeaders;
      AppCompatEditText etIdentityCustomHeaders = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityCustomHeaders == null) {
        break missingId;
      }

      id = R.id.etIdentityLanguage;
      AppCompatEditText etIdentityLanguage = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityLanguage == null) {
        break missingId;
      }

      id = R.id.etIdentityOrigin;
      AppCompatEditText etIdentityOrigin = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityOrigin == null) {
        break missingId;
      }

      id = R.id.etIdentityReferer;
      AppCompatEditText etIdentityReferer = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityReferer == null) {
        break missingId;
      }

      id = R.id.etIdentityUserAgent;
      AppCompatEditText etIdentityUserAgent = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityUserAgent == null) {
        break missingId;
      }

      id = R.id.spIdentityCategory;
      Spinner spIdentityCategory = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityCategory == null) {
        break missingId;
      }

      id = R.id.spIdentityEncoding;
      Spinner spIdentityEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityEncoding == null) {
        break missingId;
      }

      id = R.id.spIdentityHttp;
      Spinner spIdentityHttp = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityHttp == null) {
        break missingId;
      }

      id = R.id.spIdentityPreset;
      Spinner spIdentityPreset = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityPreset == null) {
        break missingId;
      }

      id = R.id.spIdentityTls;
      Spinner spIdentityTls = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityTls == null) {
        break missingId;
      }

      id = R.id.tvIdentityTestStatus;
      TextView tvIdentityTestStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentityTestStatus == null) {
        break missingId;
      }

      id = R.id.tvPresetCount;
      TextView tvPresetCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPresetCount == null) {
        break missingId;
      }

      id = R.id.tvProviderHost;
      TextView tvProviderHost = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderHost == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups returned non-null. The cast throws
      // ClassCastException if the root is some other kind of view.
      return new ActivityDeviceCompatibilityBinding((LinearLayout) rootView, btnDeviceBack,
          btnIdentityAutoFind, btnIdentityReset, btnIdentitySave, btnIdentityTest,
          cbIdentityRedirects, deviceCompatibilityScroll, etIdentityAccept, etIdentityAllowedHosts,
          etIdentityCustomHeaders, etIdentityLanguage, etIdentityOrigin, etIdentityReferer,
          etIdentityUserAgent, spIdentityCategory, spIdentityEncoding, spIdentityHttp,
          spIdentityPreset, spIdentityTls, tvIdentityTestStatus, tvPresetCount, tvProviderHost);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the missing view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
