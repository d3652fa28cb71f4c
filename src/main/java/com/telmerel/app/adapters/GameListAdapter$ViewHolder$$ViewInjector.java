/*
 * Binds each view field of a game-list row holder to the child of the source that has the matching
 * id, and clears those fields again. inject looks up nine required views through the ButterKnife
 * finder and casts each one to its field's type. The quoted text names the field in the error
 * raised when a view is missing. reset nulls the same nine fields.
 */
package com.telmerel.app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class GameListAdapter$ViewHolder$$ViewInjector {
  /**
   * Every lookup is required, so the row layout must contain all nine ids, and each view must be
   * of the type it is cast to.
   */
  public static void inject(ButterKnife.Finder finder, GameListAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.game_list_item_titleField, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_cetegoryField, "field 'category'");
    target.category = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_descField, "field 'description'");
    target.description = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_creatorField, "field 'creator'");
    target.creator = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_playedField, "field 'played'");
    target.played = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_durationField, "field 'duration'");
    target.duration = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_distanceField, "field 'distance'");
    target.distance = (TextView) view;
    view = finder.findRequiredView(source, R.id.game_list_item_imageField, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ratingContainer, "field 'ratingContainer'");
    // The rating container is kept as a plain ViewGroup, because the adapter walks its children to
    // set the stars.
    target.ratingContainer = (ViewGroup) view;
  }

  /**
   * Must list the same fields as inject, so the holder no longer holds on to the row's views.
   */
  public static void reset(GameListAdapter.ViewHolder target) {
    target.title = null;
    target.category = null;
    target.description = null;
    target.creator = null;
    target.played = null;
    target.duration = null;
    target.distance = null;
    target.image = null;
    target.ratingContainer = null;
  }
}
