/*
 * Binds the activity_provider_login_choice layout, whose FrameLayout root holds three buttons. The
 * inflate overloads build the view and call bind. bind resolves the three buttons by id and
 * creates the binding only when every one is found; otherwise it throws with the name of the first
 * missing id.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityProviderLoginChoiceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSavedProviders;

  @NonNull
  public final Button btnStalkerLogin;

  @NonNull
  public final Button btnXtreamLogin;

  /**
   * Private, so instances come only from bind after all three lookups succeeded.
   */
  private ActivityProviderLoginChoiceBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnSavedProviders, @NonNull Button btnStalkerLogin,
      @NonNull Button btnXtreamLogin) {
    this.rootView = rootView;
    this.btnSavedProviders = btnSavedProviders;
    this.btnStalkerLogin = btnStalkerLogin;
    this.btnXtreamLogin = btnXtreamLogin;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProviderLoginChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent nothing supplies the root's layout params, and the view is left
    // unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProviderLoginChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so root is the layout root; when asked, it is added to
    // parent by hand, which then must not be null.
    View root = inflater.inflate(R.layout.activity_provider_login_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btnSavedProviders, then btnStalkerLogin, then btnXtreamLogin; if only btnXtreamLogin is
   * missing, the first two lookups succeed and the error names btnXtreamLogin.
   */
  @NonNull
  public static ActivityProviderLoginChoiceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.btnSavedProviders;
      Button btnSavedProviders = ViewBindings.findChildViewById(rootView, id);
      if (btnSavedProviders == null) {
        break missingId;
      }

      id = R.id.btnStalkerLogin;
      Button btnStalkerLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnStalkerLogin == null) {
        break missingId;
      }

      id = R.id.btnXtreamLogin;
      Button btnXtreamLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnXtreamLogin == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new ActivityProviderLoginChoiceBinding((FrameLayout) rootView, btnSavedProviders,
          btnStalkerLogin, btnXtreamLogin);
    }
    // Only reached by a break, when id still holds the id that failed; the resource name makes the
    // exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
