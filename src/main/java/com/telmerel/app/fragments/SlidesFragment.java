/*
 * Lists, with title and optional thumbnail, the slides of the shared GamePlayAdapter that it
 * reports as visited, in the adapter's order. Tapping one sets the adapter's current slide and
 * pops the back stack through the entry named SLIDES, so this fragment must have been added under
 * that name.
 */
package com.telmerel.app.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;
import com.telmerel.app.R;
import com.telmerel.app.adapters.GamePlayAdapter;
import com.telmerel.app.data.GameSlide;

import java.util.ArrayList;

/**
 * The slides visited so far. A tap shows that slide again and closes the list.
 */
public class SlidesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private final ArrayList<GameSlide> slides = new ArrayList<>();

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.game_play_slides, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GamePlayAdapter gamePlayAdapter = GamePlayAdapter.get();
		// Builds the filtered list once the view exists; list positions therefore differ from the
		// adapter's slide indices whenever a slide was not visited.
		for (GameSlide slide : gamePlayAdapter.getSlides()) {
			if (gamePlayAdapter.isVisitedSlide(slide.slideID)) {
				slides.add(slide);
			}
		}
		ListView listView = (ListView) view.findViewById(R.id.game_play_slides_listView);
		listView.setAdapter(new ArrayAdapter<GameSlide>(getActivity(), R.layout.game_play_slides_item, slides) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.game_play_slides_item, parent, false);
				}
				GameSlide slide = getItem(position);
				((TextView) convertView.findViewById(R.id.game_play_slides_item_title)).setText(slide.title);
				ImageView thumbnail = (ImageView) convertView.findViewById(R.id.game_play_slides_item_thumbnail);
				// No image load is started without a URL.
				if (!Strings.isNullOrEmpty(slide.ThumbnailUrl)) {
					Picasso.with(getContext()).load(slide.ThumbnailUrl).into(thumbnail);
				}
				return convertView;
			}
		});
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GamePlayAdapter gamePlayAdapter = GamePlayAdapter.get();
		// Maps the list position back by slideID: with slides A, B and C and only A and C visited,
		// position 1 is C, whose adapter index getSlideIndex finds from its ID.
		gamePlayAdapter.setCurrentSlideIndex(gamePlayAdapter.getSlideIndex(slides.get(position).slideID));
		getFragmentManager().popBackStack("SLIDES", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
