/*
 * Binds each of the detail fragment's nineteen view fields to the view with the matching id in an
 * inflated source, and later clears them again. inject looks every id up through the ButterKnife
 * finder and casts the result to the field's type, so the source must already hold the full detail
 * layout; reset sets the same fields to null so the fragment stops holding a discarded view
 * hierarchy.
 */
package com.telmerel.app.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class DetailFragment$$ViewInjector {
  /**
   * Runs the lookups in field order; the first missing id stops injection with an error built from
   * the quoted field description, leaving the fields assigned before it already set.
   */
  public static void inject(ButterKnife.Finder finder, final com.telmerel.app.fragments.DetailFragment target, Object source) {
    // One local is reused for every lookup, since each view is cast and stored straight away.
    View view;
    view = finder.findRequiredView(source, R.id.game_detail_titleField, "field 'title'");
    // A view of another class under this id makes the cast throw ClassCastException; the same
    // holds for every cast below.
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_categoryField, "field 'category'");
    target.category = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_distanceValue, "field 'distance'");
    target.distance = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_playedValue, "field 'played'");
    target.played = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_lengthValue, "field 'length'");
    target.length = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_creatorValue, "field 'creator'");
    target.creator = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_descField, "field 'description'");
    target.description = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_previewCaption, "field 'preview'");
    target.preview = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_imageField, "field 'image'");
    // The image fields take ImageView casts, while the three action buttons further down are bound
    // as TextView.
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_detail_videoPlayButton, "field 'videoPlayButton'");
    target.videoPlayButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_detail_line_top, "field 'lineTop'");
    target.lineTop = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_detail_line_center, "field 'lineCenter'");
    target.lineCenter = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_detail_line_bottom, "field 'lineBottom'");
    target.lineBottom = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_detail_mainScrollView, "field 'scrollView'");
    target.scrollView = (ScrollView) view;
    view = finder.findRequiredView(source, R.id.game_detail_ratingContainer, "field 'ratingContainer'");
    target.ratingContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.game_detail_topButton, "field 'topButton'");
    target.topButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_centerButton, "field 'centerButton'");
    target.centerButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_bottomButton, "field 'bottomButton'");
    target.bottomButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_detail_downloadProgressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
  }

  /**
   * Clears exactly the fields inject assigns; after this, any use of these views from the fragment
   * dereferences null until inject runs again.
   */
  public static void reset(com.telmerel.app.fragments.DetailFragment target) {
    target.title = null;
    target.category = null;
    target.distance = null;
    target.played = null;
    target.length = null;
    target.creator = null;
    target.description = null;
    target.preview = null;
    target.image = null;
    target.videoPlayButton = null;
    target.lineTop = null;
    target.lineCenter = null;
    target.lineBottom = null;
    target.scrollView = null;
    target.ratingContainer = null;
    target.topButton = null;
    target.centerButton = null;
    target.bottomButton = null;
    target.progressBar = null;
  }
}
