/*
 * Binds each view field of a GamePlayAdapter.GamePlayViewHolder to the view with the matching
 * resource id under source, and clears those fields again. inject resolves each id through the
 * finder, casts the view to the field's declared type and stores it. reset sets the same fields
 * back to null. Both methods cover the same twenty-six fields, so a reset holder keeps no
 * reference to the layout it was bound to.
 */
package com.telmerel.app.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class GamePlayAdapter$GamePlayViewHolder$$ViewInjector {
  /**
   * Every lookup goes through findRequiredView, so an id absent from the layout stops injection
   * with an error naming the field from the description string, rather than leaving a null field.
   * Each cast fails with a ClassCastException if the layout puts a different view class at that
   * id. The lookups do not depend on each other, so their order carries no meaning.
   */
  public static void inject(ButterKnife.Finder finder, final GamePlayAdapter.GamePlayViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.game_play_webView, "field 'webView'");
    target.webView = (android.webkit.WebView) view;
    view = finder.findRequiredView(source, R.id.game_play_fullscreen, "field 'fullScreen'");
    target.fullScreen = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_no_gps, "field 'noGps'");
    target.noGps = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_video_view, "field 'videoView'");
    target.videoView = (android.widget.VideoView) view;
    view = finder.findRequiredView(source, R.id.game_play_fullscreen_video, "field 'fullscreenVideo'");
    target.fullscreenVideo = (android.widget.FrameLayout) view;
    view = finder.findRequiredView(source, R.id.game_play_container, "field 'container'");
    target.container = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.game_play_center_left, "field 'webViewRect'");
    // webViewRect and slidesButton are stored as plain View without a cast, so any view class at
    // those ids is accepted.
    target.webViewRect = view;
    view = finder.findRequiredView(source, R.id.game_play_fullscreenButton, "field 'fullScreenButton'");
    target.fullScreenButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_closeButton, "field 'closeButton'");
    target.closeButton = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_new_inventory, "field 'newInventory'");
    target.newInventory = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_titleField, "field 'title'");
    target.title = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_locationField, "field 'location'");
    target.location = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_locationLabel, "field 'locationLabel'");
    target.locationLabel = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_currentSlideField, "field 'slideCurrent'");
    target.slideCurrent = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_totalSlidesField, "field 'slidesTotal'");
    target.slidesTotal = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_timeField, "field 'time'");
    target.time = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_slidesButton, "field 'slidesButton'");
    target.slidesButton = view;
    view = finder.findRequiredView(source, R.id.game_play_qrcodeButton, "field 'qrcodeButton'");
    target.qrcodeButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventoryButton, "field 'inventoryButton'");
    target.inventoryButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_notesButton, "field 'notesButton'");
    target.notesButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_selfieButton, "field 'selfieButton'");
    target.selfieButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_right_corner_cheat, "field 'rightCornerCheat'");
    target.rightCornerCheat = (android.widget.FrameLayout) view;
    view = finder.findRequiredView(source, R.id.game_play_right_corner_compass, "field 'rightCornerCompass'");
    target.rightCornerCompass = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.game_play_cheatButton, "field 'cheatButton'");
    target.cheatButton = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_compass, "field 'compass'");
    // The layout must use the app's own CompassView at this id, or the cast fails.
    target.compass = (com.telmerel.app.widget.CompassView) view;
    view = finder.findRequiredView(source, R.id.game_play_distance, "field 'distance'");
    target.distance = (android.widget.TextView) view;
  }

  /**
   * No lookups happen here; all twenty-six fields that inject filled are set to null. Calling it
   * on a holder that was never injected only writes nulls.
   */
  public static void reset(GamePlayAdapter.GamePlayViewHolder target) {
    target.webView = null;
    target.fullScreen = null;
    target.noGps = null;
    target.videoView = null;
    target.fullscreenVideo = null;
    target.container = null;
    target.webViewRect = null;
    target.fullScreenButton = null;
    target.closeButton = null;
    target.newInventory = null;
    target.title = null;
    target.location = null;
    target.locationLabel = null;
    target.slideCurrent = null;
    target.slidesTotal = null;
    target.time = null;
    target.slidesButton = null;
    target.qrcodeButton = null;
    target.inventoryButton = null;
    target.notesButton = null;
    target.selfieButton = null;
    target.rightCornerCheat = null;
    target.rightCornerCompass = null;
    target.cheatButton = null;
    target.compass = null;
    target.distance = null;
  }
}
