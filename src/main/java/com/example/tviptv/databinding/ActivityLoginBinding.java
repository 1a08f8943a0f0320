/*
 * Binds the layout R.layout.activity_login, rooted in a FrameLayout, to seven typed references:
 * two buttons, a checkbox, three edit fields and a ScrollView. The inflate overloads create the
 * view tree and pass its root to bind, and bind looks up each child by id in field order. A
 * binding is constructed only when every lookup succeeds; the first missing id produces a
 * NullPointerException instead. All fields are final, so a binding's references never change after
 * bind returns.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnSave;

  /**
   * Typed as a plain Button while btnSave is an AppCompatButton. The lookup in bind assigns to
   * this type, so the layout's widget class must stay compatible with it.
   */
  @NonNull
  public final Button btnSavedProviders;

  /**
   * Its checked state can be read directly here, and the binding holds no copy of that state.
   */
  @NonNull
  public final AppCompatCheckBox cbAllowInsecureHttp;

  @NonNull
  public final AppCompatEditText etBaseUrl;

  @NonNull
  public final AppCompatEditText etPass;

  @NonNull
  public final AppCompatEditText etUser;

  @NonNull
  public final ScrollView loginScroll;

  /**
   * Private constructor; the argument order matches the field order used by the call in bind.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull AppCompatButton btnSave,
      @NonNull Button btnSavedProviders, @NonNull AppCompatCheckBox cbAllowInsecureHttp,
      @NonNull AppCompatEditText etBaseUrl, @NonNull AppCompatEditText etPass,
      @NonNull AppCompatEditText etUser, @NonNull ScrollView loginScroll) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnSavedProviders = btnSavedProviders;
    this.cbAllowInsecureHttp = cbAllowInsecureHttp;
    this.etBaseUrl = etBaseUrl;
    this.etPass = etPass;
    this.etUser = etUser;
    this.loginScroll = loginScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root is neither attached nor given parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent and attach set to false lets the root take layout params from the
    // parent without being added. Attachment happens only through the explicit addView below,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Every null lookup breaks out to the throw after this block. The return inside it runs only
    // when all seven views were found.
    missingId: {
      id = R.id.btnSave;
      AppCompatButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSavedProviders;
      Button btnSavedProviders = ViewBindings.findChildViewById(rootView, id);
      if (btnSavedProviders == null) {
        break missingId;
      }

      id = R.id.cbAllowInsecureHttp;
      // The assignment to AppCompatCheckBox requires the view with this id to be that class or a
      // subclass. A plain CheckBox in the layout would fail with a ClassCastException, not the
      // missing-view error.
      AppCompatCheckBox cbAllowInsecureHttp = ViewBindings.findChildViewById(rootView, id);
      if (cbAllowInsecureHttp == null) {
        break missingId;
      }

      id = R.id.etBaseUrl;
      AppCompatEditText etBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (etBaseUrl == null) {
        break missingId;
      }

      id = R.id.etPass;
      AppCompatEditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etUser;
      AppCompatEditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed. Any other root type throws
      // ClassCastException here.
      return new ActivityLoginBinding((FrameLayout) rootView, btnSave, btnSavedProviders,
          cbAllowInsecureHttp, etBaseUrl, etPass, etUser, loginScroll);
    }
    // id keeps the value from the failed lookup, so the message names only the first missing view.
    // For example, with both etPass and etUser absent, it reports etPass.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
