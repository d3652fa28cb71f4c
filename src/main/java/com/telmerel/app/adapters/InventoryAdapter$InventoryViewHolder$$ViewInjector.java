/*
 * Connects the four image fields of an inventory row holder to the views in the source that have
 * the matching ids, and nulls them again. inject resolves each one through the finder's required
 * lookup and casts it to ImageView; reset clears the same four fields.
 */
package com.telmerel.app.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class InventoryAdapter$InventoryViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, InventoryAdapter.InventoryViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_item_image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_item_frame, "field 'frame'");
    target.frame = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_item_play, "field 'play'");
    target.play = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_inventory_item_pause, "field 'pause'");
    target.pause = (ImageView) view;
  }

  /**
   * Must clear exactly the fields that inject sets.
   */
  public static void reset(InventoryAdapter.InventoryViewHolder target) {
    target.image = null;
    target.frame = null;
    target.play = null;
    target.pause = null;
  }
}
