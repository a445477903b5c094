/*
 * Wraps the menu_adblock_switch layout, whose root is itself a SwitchCompat, so getRoot and
 * switchAdblock return one and the same view. inflate builds that view and passes it to bind,
 * which casts it rather than searching for children.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.belvetec.ang.R;

public final class MenuAdblockSwitchBinding implements ViewBinding {
  @NonNull
  private final SwitchCompat rootView;

  @NonNull
  public final SwitchCompat switchAdblock;

  private MenuAdblockSwitchBinding(@NonNull SwitchCompat rootView,
      @NonNull SwitchCompat switchAdblock) {
    this.rootView = rootView;
    this.switchAdblock = switchAdblock;
  }

  @Override
  @NonNull
  public SwitchCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuAdblockSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuAdblockSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_adblock_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuAdblockSwitchBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check stops a null root before it yields a
    // binding that holds nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is the switch itself.
    SwitchCompat switchAdblock = (SwitchCompat) rootView;

    // The same object is passed for both arguments; a root of any other type has already thrown
    // ClassCastException at the cast.
    return new MenuAdblockSwitchBinding(switchAdblock, switchAdblock);
  }
}
