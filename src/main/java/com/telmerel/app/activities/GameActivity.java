/*
 * Builds the arguments for a GameFragment and adds it once, on first creation. A startFirstSlide
 * view link replaces any handed-over extras with a Game read from the content directory's
 * <gameID>.json. The back key goes first to that fragment.
 */
package com.telmerel.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.data.Game;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.fragments.GameFragment;
import com.telmerel.app.proxy.SchemeProxy;

import java.io.File;

/**
 * Plays a game: the arguments DetailFragment hands over, or the downloaded game of a
 * startFirstSlide link.
 */
public class GameActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.container);

		if (savedInstanceState == null)
		{
			Bundle arguments = getIntent().getBundleExtra(Arguments.class.getName());
			String data = getIntent().getDataString();
			// The link wins over any handed-over arguments: they are replaced, not merged.
			if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && SchemeProxy.isStartFirstSlide(data))
			{
				arguments = new Bundle();
				arguments.putParcelable("ARG_SELECTED_GAME", getDownloadedGame(SchemeProxy.getParamGameID(data)));
			}
			getFragmentManager().beginTransaction()
				.add(R.id.container, Fragment.instantiate(this, GameFragment.class.getName(), arguments), GameFragment.class.getName())
				.commit();
		}
	}

	private Game getDownloadedGame(String gameID)
	{
		Game game = null;
		try
		{
			// Reads only the local copy; a missing or unparsable file prints its exception and
			// yields null, which is still put under ARG_SELECTED_GAME.
			File file = new File(StorageProvider.with(this).getContentDirectory(), gameID + ".json");
			game = new Gson().fromJson(Files.toString(file, Charsets.UTF_8), Game.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return game;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		getIntent().putExtra("EXTRA_HAS_SAVED_STATE", true);
	}

	@Override
	public void onBackPressed()
	{
		GameFragment fragment = (GameFragment) getFragmentManager().findFragmentByTag(GameFragment.class.getName());
		// The fragment returns true when it handled back itself; otherwise, or without the
		// fragment, the activity closes as usual.
		if (fragment == null || !fragment.onBackPress())
		{
			super.onBackPressed();
		}
	}
}
