/*
 * Binds the TLS settings layout to twenty-four typed fields: eight EditText inputs, twelve
 * LinearLayout rows and four Spinner selectors, all found beneath a LinearLayout root. Either
 * inflate overload builds the tree from R.layout.layout_tls and hands it to bind. bind fetches
 * every child by id in a fixed order and calls the private constructor only once all of them are
 * found; otherwise it throws, naming the first missing id. The fields are final and public, so
 * callers read and change the views directly but cannot swap them for other views.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class LayoutTlsBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot; bind supplies it by casting the view it was
   * given.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The EditText fields come first in the field list, the constructor and the lookup order. Each
   * shares its suffix with one lay* field, but this class stores them as independent references
   * and does nothing to keep an input and its row in step.
   */
  @NonNull
  public final EditText etEchConfigList;

  @NonNull
  public final EditText etMldsa65Verify;

  @NonNull
  public final EditText etPinnedCa256;

  @NonNull
  public final EditText etPublicKey;

  @NonNull
  public final EditText etShortId;

  @NonNull
  public final EditText etSni;

  @NonNull
  public final EditText etSpiderX;

  @NonNull
  public final EditText etVerifyPeerCertByName;

  /**
   * Twelve LinearLayout fields; the eight et* suffixes and the four sp* suffixes together match
   * all twelve, one each.
   */
  @NonNull
  public final LinearLayout layAllowInsecure;

  @NonNull
  public final LinearLayout layEchConfigList;

  @NonNull
  public final LinearLayout layMldsa65Verify;

  @NonNull
  public final LinearLayout layPinnedCa256;

  @NonNull
  public final LinearLayout layPublicKey;

  @NonNull
  public final LinearLayout layShortId;

  @NonNull
  public final LinearLayout laySni;

  @NonNull
  public final LinearLayout laySpiderX;

  @NonNull
  public final LinearLayout layStreamAlpn;

  @NonNull
  public final LinearLayout layStreamFingerprint;

  @NonNull
  public final LinearLayout layStreamSecurity;

  @NonNull
  public final LinearLayout layVerifyPeerCertByName;

  /**
   * The Spinner fields are looked up last, so a layout missing both a spinner and any earlier view
   * reports the earlier one.
   */
  @NonNull
  public final Spinner spAllowInsecure;

  @NonNull
  public final Spinner spStreamAlpn;

  @NonNull
  public final Spinner spStreamFingerprint;

  @NonNull
  public final Spinner spStreamSecurity;

  /**
   * Twenty-five parameters in the same order as the field declarations; bind passes them by
   * position, so adding a view means changing the field list, this signature and the call in bind
   * together.
   */
  private LayoutTlsBinding(@NonNull LinearLayout rootView, @NonNull EditText etEchConfigList,
      @NonNull EditText etMldsa65Verify, @NonNull EditText etPinnedCa256,
      @NonNull EditText etPublicKey, @NonNull EditText etShortId, @NonNull EditText etSni,
      @NonNull EditText etSpiderX, @NonNull EditText etVerifyPeerCertByName,
      @NonNull LinearLayout layAllowInsecure, @NonNull LinearLayout layEchConfigList,
      @NonNull LinearLayout layMldsa65Verify, @NonNull LinearLayout layPinnedCa256,
      @NonNull LinearLayout layPublicKey, @NonNull LinearLayout layShortId,
      @NonNull LinearLayout laySni, @NonNull LinearLayout laySpiderX,
      @NonNull LinearLayout layStreamAlpn, @NonNull LinearLayout layStreamFingerprint,
      @NonNull LinearLayout layStreamSecurity, @NonNull LinearLayout layVerifyPeerCertByName,
      @NonNull Spinner spAllowInsecure, @NonNull Spinner spStreamAlpn,
      @NonNull Spinner spStreamFingerprint, @NonNull Spinner spStreamSecurity) {
    this.rootView = rootView;
    this.etEchConfigList = etEchConfigList;
    this.etMldsa65Verify = etMldsa65Verify;
    this.etPinnedCa256 = etPinnedCa256;
    this.etPublicKey = etPublicKey;
    this.etShortId = etShortId;
    this.etSni = etSni;
    this.etSpiderX = etSpiderX;
    this.etVerifyPeerCertByName = etVerifyPeerCertByName;
    this.layAllowInsecure = layAllowInsecure;
    this.layEchConfigList = layEchConfigList;
    this.layMldsa65Verify = layMldsa65Verify;
    this.layPinnedCa256 = layPinnedCa256;
    this.layPublicKey = layPublicKey;
    this.layShortId = layShortId;
    this.laySni = laySni;
    this.laySpiderX = laySpiderX;
    this.layStreamAlpn = layStreamAlpn;
    this.layStreamFingerprint = layStreamFingerprint;
    this.layStreamSecurity = layStreamSecurity;
    this.layVerifyPeerCertByName = layVerifyPeerCertByName;
    this.spAllowInsecure = spAllowInsecure;
    this.spStreamAlpn = spStreamAlpn;
    this.spStreamFingerprint = spStreamFingerprint;
    this.spStreamSecurity = spStreamSecurity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root's layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build matching layout params; attachToRoot stays
    // false so this returns the inflated root, which bind needs, rather than the parent.
    View root = inflater.inflate(R.layout.layout_tls, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTlsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Labeled block: a null lookup breaks out with id left at the failing id, and success leaves
    // only through the return, so the code after the block runs only when a view is missing.
    // Lookups stop at the first failure, so later ids are not checked.
    missingId: {
      // findChildViewById searches beneath rootView for a view with this id and returns null when
      // there is none, which is the only failure each check tests for.
      id = R.id.et_ech_config_list;
      EditText etEchConfigList = ViewBindings.findChildViewById(rootView, id);
      if (etEchConfigList == null) {
        break missingId;
      }

      id = R.id.et_mldsa65_verify;
      EditText etMldsa65Verify = ViewBindings.findChildViewById(rootView, id);
      if (etMldsa65Verify == null) {
        break missingId;
      }

      id = R.id.et_pinned_ca256;
      EditText etPinnedCa256 = ViewBindings.findChildViewById(rootView, id);
      if (etPinnedCa256 == null) {
        break missingId;
      }

      id = R.id.et_public_key;
      EditText etPublicKey = ViewBindings.findChildViewById(rootView, id);
      if (etPublicKey == null) {
        break missingId;
      }

      id = R.id.et_short_id;
      EditText etShortId = ViewBindings.findChildViewById(rootView, id);
      if (etShortId == null) {
        break missingId;
      }

      id = R.id.et_sni;
      EditText etSni = ViewBindings.findChildViewById(rootView, id);
      if (etSni == null) {
        break missingId;
      }

      id = R.id.et_spider_x;
      EditText etSpiderX = ViewBindings.findChildViewById(rootView, id);
      if (etSpiderX == null) {
        break missingId;
      }

      id = R.id.et_verify_peer_cert_by_name;
      EditText etVerifyPeerCertByName = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyPeerCertByName == null) {
        break missingId;
      }

      // Row containers come next. For example, if lay_sni and sp_stream_alpn were both absent,
      // this sequence reaches lay_sni first, and the exception names only lay_sni.
      id = R.id.lay_allow_insecure;
      LinearLayout layAllowInsecure = ViewBindings.findChildViewById(rootView, id);
      if (layAllowInsecure == null) {
        break missingId;
      }

      id = R.id.lay_ech_config_list;
      LinearLayout layEchConfigList = ViewBindings.findChildViewById(rootView, id);
      if (layEchConfigList == null) {
        break missingId;
      }

      id = R.id.lay_mldsa65_verify;
      LinearLayout layMldsa65Verify = ViewBindings.findChildViewById(rootView, id);
      if (layMldsa65Verify == null) {
        break missingId;
      }

      id = R.id.lay_pinned_ca256;
      LinearLayout layPinnedCa256 = ViewBindings.findChildViewById(rootView, id);
      if (layPinnedCa256 == null) {
        break missingId;
      }

      id = R.id.lay_public_key;
      LinearLayout layPublicKey = ViewBindings.findChildViewById(rootView, id);
      if (layPublicKey == null) {
        break missingId;
      }

      id = R.id.lay_short_id;
      LinearLayout layShortId = ViewBindings.findChildViewById(rootView, id);
      if (layShortId == null) {
        break missingId;
      }

      id = R.id.lay_sni;
      LinearLayout laySni = ViewBindings.findChildViewById(rootView, id);
      if (laySni == null) {
        break missingId;
      }

      id = R.id.lay_spider_x;
      LinearLayout laySpiderX = ViewBindings.findChildViewById(rootView, id);
      if (laySpiderX == null) {
        break missingId;
      }

      id = R.id.lay_stream_alpn;
      LinearLayout layStreamAlpn = ViewBindings.findChildViewById(rootView, id);
      if (layStreamAlpn == null) {
        break missingId;
      }

      id = R.id.lay_stream_fingerprint;
      LinearLayout layStreamFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (layStreamFingerprint == null) {
        break missingId;
      }

      id = R.id.lay_stream_security;
      LinearLayout layStreamSecurity = ViewBindings.findChildViewById(rootView, id);
      if (layStreamSecurity == null) {
        break missingId;
      }

      id = R.id.lay_verify_peer_cert_by_name;
      LinearLayout layVerifyPeerCertByName = ViewBindings.findChildViewById(rootView, id);
      if (layVerifyPeerCertByName == null) {
        break missingId;
      }

      // Spinners come last, matching their position at the end of the constructor parameters.
      id = R.id.sp_allow_insecure;
      Spinner spAllowInsecure = ViewBindings.findChildViewById(rootView, id);
      if (spAllowInsecure == null) {
        break missingId;
      }

      id = R.id.sp_stream_alpn;
      Spinner spStreamAlpn = ViewBindings.findChildViewById(rootView, id);
      if (spStreamAlpn == null) {
        break missingId;
      }

      id = R.id.sp_stream_fingerprint;
      Spinner spStreamFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (spStreamFingerprint == null) {
        break missingId;
      }

      id = R.id.sp_stream_security;
      Spinner spStreamSecurity = ViewBindings.findChildViewById(rootView, id);
      if (spStreamSecurity == null) {
        break missingId;
      }

      // The root must be a LinearLayout; another type throws ClassCastException here, even after
      // all twenty-four lookups have succeeded.
      return new LayoutTlsBinding((LinearLayout) rootView, etEchConfigList, etMldsa65Verify,
          etPinnedCa256, etPublicKey, etShortId, etSni, etSpiderX, etVerifyPeerCertByName,
          layAllowInsecure, layEchConfigList, layMldsa65Verify, layPinnedCa256, layPublicKey,
          layShortId, laySni, laySpiderX, layStreamAlpn, layStreamFingerprint, layStreamSecurity,
          layVerifyPeerCertByName, spAllowInsecure, spStreamAlpn, spStreamFingerprint,
          spStreamSecurity);
    }
    // Converts the numeric id left by the failed lookup into its package:type/entry name, for
    // example com.belvetec.ang:id/lay_sni, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces the result, so a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
