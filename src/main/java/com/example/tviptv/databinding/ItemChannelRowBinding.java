/*
 * Wraps one item_channel_row view tree in a typed holder. Both inflate overloads end in bind,
 * which looks up the number, EPG, logo and title views by id in that order and returns a holder
 * only when all four exist; otherwise it throws naming the first missing one.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds the item_channel_row layout: channel number, logo, title and EPG text side by side, the
 * title and EPG views being weighted children of the root row.
 */
public final class ItemChannelRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelNumber;

  @NonNull
  public final TextView epg;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView title;

  private ItemChannelRowBinding(@NonNull LinearLayout rootView, @NonNull TextView channelNumber,
      @NonNull TextView epg, @NonNull ImageView logo, @NonNull TextView title) {
    this.rootView = rootView;
    this.channelNumber = channelNumber;
    this.epg = epg;
    this.logo = logo;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps parent's layout parameters on the root without
    // adding it, and the explicit addView below then attaches it only when asked, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_channel_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelRowBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break from this block leaves it pointing at the
    // view that was absent; for example a layout without the epg view fails with that id even
    // though channelNumber was found.
    missingId: {
      id = R.id.channelNumber;
      TextView channelNumber = ViewBindings.findChildViewById(rootView, id);
      if (channelNumber == null) {
        break missingId;
      }

      id = R.id.epg;
      TextView epg = ViewBindings.findChildViewById(rootView, id);
      if (epg == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws.
      return new ItemChannelRowBinding((LinearLayout) rootView, channelNumber, epg, logo, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
