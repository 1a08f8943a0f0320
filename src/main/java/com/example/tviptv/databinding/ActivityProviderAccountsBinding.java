/*
 * Binds the activity_provider_accounts layout to typed fields: four buttons, the providers
 * RecyclerView and the status TextView. Both inflate overloads build the view tree and pass it to
 * bind. bind finds each child by id and calls the private constructor only after all six are
 * found, so every instance holds non-null views. If the layout root is not a LinearLayout, bind
 * fails with a ClassCastException.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityProviderAccountsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddProvider;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnDeleteAllProviders;

  @NonNull
  public final Button btnLogoutProvider;

  @NonNull
  public final RecyclerView rvProviders;

  @NonNull
  public final TextView tvProviderStatus;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked each
   * argument for null.
   */
  private ActivityProviderAccountsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddProvider, @NonNull Button btnClose,
      @NonNull Button btnDeleteAllProviders, @NonNull Button btnLogoutProvider,
      @NonNull RecyclerView rvProviders, @NonNull TextView tvProviderStatus) {
    this.rootView = rootView;
    this.btnAddProvider = btnAddProvider;
    this.btnClose = btnClose;
    this.btnDeleteAllProviders = btnDeleteAllProviders;
    this.btnLogoutProvider = btnLogoutProvider;
    this.rvProviders = rvProviders;
    this.tvProviderStatus = tvProviderStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root view object that was handed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityProviderAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the inflater has no container to take the root's
    // layout params from, and the caller must add the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProviderAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the result is the layout root rather than
    // parent, while a non-null parent still supplies layout params; attaching is done by hand
    // below so that bind receives that root.
    View root = inflater.inflate(R.layout.activity_provider_accounts, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the six children in field order and stops at the first null; for example, if
   * btnAddProvider and btnClose exist but btnDeleteAllProviders does not, id holds
   * R.id.btnDeleteAllProviders when the block is left and the last three lookups never run.
   */
  @NonNull
  public static ActivityProviderAccountsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btnAddProvider;
      Button btnAddProvider = ViewBindings.findChildViewById(rootView, id);
      if (btnAddProvider == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDeleteAllProviders;
      Button btnDeleteAllProviders = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAllProviders == null) {
        break missingId;
      }

      id = R.id.btnLogoutProvider;
      Button btnLogoutProvider = ViewBindings.findChildViewById(rootView, id);
      if (btnLogoutProvider == null) {
        break missingId;
      }

      id = R.id.rvProviders;
      RecyclerView rvProviders = ViewBindings.findChildViewById(rootView, id);
      if (rvProviders == null) {
        break missingId;
      }

      id = R.id.tvProviderStatus;
      TextView tvProviderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderStatus == null) {
        break missingId;
      }

      // Reached only when all six lookups returned a view; the cast requires the layout root to be
      // a LinearLayout.
      return new ActivityProviderAccountsBinding((LinearLayout) rootView, btnAddProvider, btnClose,
          btnDeleteAllProviders, btnLogoutProvider, rvProviders, tvProviderStatus);
    }
    // Reached only through a break; getResourceName turns the int id into a readable name of the
    // form package:id/entry, so the message names the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
