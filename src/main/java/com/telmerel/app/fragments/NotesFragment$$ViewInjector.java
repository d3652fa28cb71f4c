/*
 * Binds NotesFragment's three view fields from the given source by id, and clears them again.
 */
package com.telmerel.app.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telmerel.app.R;

public class NotesFragment$$ViewInjector {
  /**
   * Uses the required-view lookup, whose field description names the field in the failure if the
   * layout lacks one of the ids.
   */
  public static void inject(ButterKnife.Finder finder, com.telmerel.app.fragments.NotesFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.game_play_notes_editText, "field 'editText'");
    target.editText = (EditText) view;
    view = finder.findRequiredView(source, R.id.game_play_notes_closeImage, "field 'closeImage'");
    target.closeImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.game_play_notes_closeCaption, "field 'closeText'");
    target.closeText = (TextView) view;
  }

  /**
   * Sets all three fields to null.
   */
  public static void reset(com.telmerel.app.fragments.NotesFragment target) {
    target.editText = null;
    target.closeImage = null;
    target.closeText = null;
  }
}
