/*
 * Binds the seven view fields of SelfiePreviewActivity to views in its layout and clears them
 * again. inject looks up each id through the finder in source, casts the view to the field's type
 * and assigns it. reset sets the same seven fields back to null.
 */
package com.telmerel.app.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telmerel.app.R;
import com.telmerel.app.widget.SelfiePreview;

public class SelfiePreviewActivity$$ViewInjector {
  /**
   * Each lookup passes a field description that the finder uses to report a missing required view.
   * A view of the wrong type fails at the cast with ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.telmerel.app.activities.SelfiePreviewActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.selfie_picture_frame, "field 'pictureFrame'");
    target.pictureFrame = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.selfie_preview, "field 'selfiePreview'");
    target.selfiePreview = (SelfiePreview) view;
    view = finder.findRequiredView(source, R.id.selfie_cancelButton, "field 'cancelButton'");
    target.cancelButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.selfie_shareButton, "field 'shareButton'");
    target.shareButton = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.selfie_locationText, "field 'locationText'");
    target.locationText = (TextView) view;
    view = finder.findRequiredView(source, R.id.selfie_gameText, "field 'gameText'");
    target.gameText = (TextView) view;
    view = finder.findRequiredView(source, R.id.selfie_sceneText, "field 'sceneText'");
    target.sceneText = (TextView) view;
  }

  /**
   * Clears the fields set by inject so the activity no longer holds references to its views.
   */
  public static void reset(com.telmerel.app.activities.SelfiePreviewActivity target) {
    target.pictureFrame = null;
    target.selfiePreview = null;
    target.cancelButton = null;
    target.shareButton = null;
    target.locationText = null;
    target.gameText = null;
    target.sceneText = null;
  }
}
