/*
 * Binds and unbinds the five view fields of InventoryFragment. inject looks up each view by its
 * layout id through the ButterKnife finder and casts it to the field's type, and reset sets all
 * five fields back to null.
 */
package com.telmerel.app.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class InventoryFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InventoryFragment target, Object source) {
    View view;
    // The field name passed here lets the finder's error name the view that is missing from the
    // layout. A view of the wrong type fails at the cast instead.
    view = finder.findRequiredView(source, R.id.game_play_inventory_closeImage, "field 'closeImage'");
    target.closeImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_closeCaption, "field 'closeText'");
    target.closeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_description, "field 'description'");
    target.description = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_recyclerView, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) view;
  }

  /**
   * Clearing the fields drops the references to the views of a destroyed layout.
   */
  public static void reset(InventoryFragment target) {
    target.closeImage = null;
    target.closeText = null;
    target.title = null;
    target.description = null;
    target.recyclerView = null;
  }
}
