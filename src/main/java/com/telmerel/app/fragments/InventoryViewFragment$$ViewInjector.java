/*
 * Binds InventoryViewFragment's WebView and VideoView by their layout ids through the ButterKnife
 * finder, and reset sets both fields back to null.
 */
package com.telmerel.app.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class InventoryViewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InventoryViewFragment target, Object source) {
    View view;
    // The id named imageView is bound to the WebView field, and that WebView is what displays
    // image items.
    view = finder.findRequiredView(source, R.id.game_play_inventory_view_imageView, "field 'webView'");
    target.webView = (WebView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_view_videoView, "field 'videoView'");
    target.videoView = (VideoView) view;
  }

  public static void reset(InventoryViewFragment target) {
    target.webView = null;
    target.videoView = null;
  }
}
