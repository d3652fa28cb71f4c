/*
 * Edits the note stored for the current game. The text is read from DataProvider into the field
 * once the view exists and is written back when the fragment is destroyed. Tapping the close image
 * or its caption pops the back stack.
 */
package com.telmerel.app.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telmerel.app.R;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.utils.ScaleUtils;

public class NotesFragment extends BaseFragment implements View.OnClickListener {

	/** OBJECTS */

	@InjectView(R.id.game_play_notes_editText)
	EditText editText;
	@InjectView(R.id.game_play_notes_closeImage)
	ImageView closeImage;
	@InjectView(R.id.game_play_notes_closeCaption)
	TextView closeText;

	/** EVENTS */

	@Override
    @Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_play_notes, container, false);
		// Fields must be injected here, before onViewCreated reads editText and onDestroy reads it
		// again.
		ButterKnife.inject(this, view);
		// The ScaleUtils listener gets the root view and a rectangle sized from the
		// game_play_width and game_play_height dimensions.
		Rect origRect = new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.game_play_width), getResources().getDimensionPixelSize(R.dimen.game_play_height));
		view.getViewTreeObserver()
		    .addOnGlobalLayoutListener(new ScaleUtils().setRootContainer(view)
											  .setOriginalRect(origRect));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		editText.setText(DataProvider.with(getActivity())
								  .game(getGame().gameID)
								  .getNote());
		closeImage.setOnClickListener(this);
		closeText.setOnClickListener(this);
	}
	

	@Override
	public void onDestroy() {
		// Saves under the same gameID the note was loaded from; an emptied field stores an empty
		// string.
		DataProvider.with(getActivity())
				  .game(getGame().gameID)
				  .setNote(editText.getText().toString());
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Both close controls share this handler, so either one removes the top back stack entry.
		getFragmentManager().popBackStack();
	}

}
