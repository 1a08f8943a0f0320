/*
 * Binds the activity_stalker_login layout: two buttons, a checkbox and two text fields under a
 * FrameLayout root. The inflate overloads create the view and pass it to bind. bind finds the five
 * children in a fixed order and builds the binding only when all are present; otherwise it throws
 * a NullPointerException that names the first id not found.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityStalkerLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSavedProviders;

  @NonNull
  public final AppCompatCheckBox cbAllowInsecureHttp;

  @NonNull
  public final AppCompatEditText etMacAddress;

  @NonNull
  public final AppCompatEditText etPortalUrl;

  /**
   * Private; bind is the only caller, and it passes views it has already checked for null.
   */
  private ActivityStalkerLoginBinding(@NonNull FrameLayout rootView, @NonNull Button btnSave,
      @NonNull Button btnSavedProviders, @NonNull AppCompatCheckBox cbAllowInsecureHttp,
      @NonNull AppCompatEditText etMacAddress, @NonNull AppCompatEditText etPortalUrl) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnSavedProviders = btnSavedProviders;
    this.cbAllowInsecureHttp = cbAllowInsecureHttp;
    this.etMacAddress = etMacAddress;
    this.etPortalUrl = etPortalUrl;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStalkerLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout_ attributes have no container
    // to apply to, and the caller adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStalkerLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that the returned view is the layout root itself; a
    // non-null parent is used only for layout params here.
    View root = inflater.inflate(R.layout.activity_stalker_login, parent, false);
    if (attachToParent) {
      // Attaching is done by hand after inflating; a null parent together with attachToParent true
      // throws at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves btnSave, btnSavedProviders, cbAllowInsecureHttp, etMacAddress and etPortalUrl in that
   * order; the first null ends the search, so if etMacAddress is absent, etPortalUrl is never
   * looked up.
   */
  @NonNull
  public static ActivityStalkerLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSavedProviders;
      Button btnSavedProviders = ViewBindings.findChildViewById(rootView, id);
      if (btnSavedProviders == null) {
        break missingId;
      }

      id = R.id.cbAllowInsecureHttp;
      // findChildViewById is generic, so the declared type AppCompatCheckBox sets the cast; a view
      // with this id but of another class throws ClassCastException here.
      AppCompatCheckBox cbAllowInsecureHttp = ViewBindings.findChildViewById(rootView, id);
      if (cbAllowInsecureHttp == null) {
        break missingId;
      }

      id = R.id.etMacAddress;
      AppCompatEditText etMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (etMacAddress == null) {
        break missingId;
      }

      id = R.id.etPortalUrl;
      AppCompatEditText etPortalUrl = ViewBindings.findChildViewById(rootView, id);
      if (etPortalUrl == null) {
        break missingId;
      }

      // Reached only when all five views were found; the layout root must be a FrameLayout or the
      // cast fails.
      return new ActivityStalkerLoginBinding((FrameLayout) rootView, btnSave, btnSavedProviders,
          cbAllowInsecureHttp, etMacAddress, etPortalUrl);
    }
    // Reached only by a break; id holds the failed lookup, and getResourceName gives its
    // package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
