/*
 * Gives typed, non-null access to the eight child views of the activation screen layout. Either
 * inflate overload builds the view tree from R.layout.activity_activation and hands it to bind,
 * which looks each child up by id and only then calls the private constructor, so no instance
 * exists with a missing view. The fields are final, so a binding keeps pointing at the views it
 * was built with; a freshly inflated tree needs a new bind call.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belvetec.ang.R;

public final class ActivityActivationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCodeLogin;

  @NonNull
  public final MaterialButton btnOpenApp;

  @NonNull
  public final MaterialButton btnOpenSite;

  @NonNull
  public final TextInputEditText etActivationCode;

  @NonNull
  public final TextInputLayout layoutActivationCode;

  @NonNull
  public final TextView tvActivationStatus;

  @NonNull
  public final TextView tvActivationSubtitle;

  @NonNull
  public final TextView tvActivationTitle;

  private ActivityActivationBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCodeLogin, @NonNull MaterialButton btnOpenApp,
      @NonNull MaterialButton btnOpenSite, @NonNull TextInputEditText etActivationCode,
      @NonNull TextInputLayout layoutActivationCode, @NonNull TextView tvActivationStatus,
      @NonNull TextView tvActivationSubtitle, @NonNull TextView tvActivationTitle) {
    this.rootView = rootView;
    this.btnCodeLogin = btnCodeLogin;
    this.btnOpenApp = btnOpenApp;
    this.btnOpenSite = btnOpenSite;
    this.etActivationCode = etActivationCode;
    this.layoutActivationCode = layoutActivationCode;
    this.tvActivationStatus = tvActivationStatus;
    this.tvActivationSubtitle = tvActivationSubtitle;
    this.tvActivationTitle = tvActivationTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to resolve the root's layout_ attributes
    // against, so those attributes are ignored on this path.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the
    // parent's type while still returning the inflated root rather than the parent; attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id that failed;
    // the block ends normally only through the return, so reaching the lines after it always means
    // a view is missing.
    missingId: {
      id = R.id.btn_code_login;
      MaterialButton btnCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnCodeLogin == null) {
        break missingId;
      }

      id = R.id.btn_open_app;
      MaterialButton btnOpenApp = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenApp == null) {
        break missingId;
      }

      id = R.id.btn_open_site;
      MaterialButton btnOpenSite = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSite == null) {
        break missingId;
      }

      id = R.id.et_activation_code;
      TextInputEditText etActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (etActivationCode == null) {
        break missingId;
      }

      id = R.id.layout_activation_code;
      TextInputLayout layoutActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutActivationCode == null) {
        break missingId;
      }

      id = R.id.tv_activation_status;
      TextView tvActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationStatus == null) {
        break missingId;
      }

      id = R.id.tv_activation_subtitle;
      TextView tvActivationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_activation_title;
      TextView tvActivationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTitle == null) {
        break missingId;
      }

      // The cast needs the bound root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityActivationBinding((ScrollView) rootView, btnCodeLogin, btnOpenApp,
          btnOpenSite, etActivationCode, layoutActivationCode, tvActivationStatus,
          tvActivationSubtitle, tvActivationTitle);
    }
    // getResourceName gives the full package:type/entry name, for example
    // com.belvetec.ang:id/btn_open_app if that lookup failed, so the error names the view instead
    // of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
