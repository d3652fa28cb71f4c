/*
 * Shows one fragment in the container: a ListFragment for an ordinary start, or a DetailFragment
 * once LoadGameTask has found the game of a getGameDetail link, with the activity finishing when
 * none is found. Fragments go in by replace under their class name, which is how onActivityResult
 * finds the list fragment. The back key goes first to whichever BaseFragment fills the container.
 */
package com.telmerel.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.telmerel.app.R;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Game;
import com.telmerel.app.data.GameList;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.fragments.BaseFragment;
import com.telmerel.app.fragments.DetailFragment;
import com.telmerel.app.fragments.ListFragment;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.proxy.BackendProxy;
import com.telmerel.app.proxy.SchemeProxy;
import com.telmerel.app.services.LocationService;

import java.io.File;
import java.util.List;

/**
 * Game list, or the detail of one game for a getGameDetail link.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.container);

		if (savedInstanceState == null)
		{
			// Only on first creation; after recreation the fragment manager restores whichever
			// fragment was shown.
			handleIntent(getIntent());
		}
	}

	private void handleIntent(Intent intent)
	{
		String data = intent.getDataString();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && SchemeProxy.isGameDetail(data))
		{
			new LoadGameTask().execute(SchemeProxy.getParamGameID(data));
		}
		else
		{
			// ListFragment writes into its arguments, so they are never null.
			final Bundle arguments = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			// The list is shown from the callback passed to NetworkManager.isMobileNetwork, so it
			// may appear later than onCreate.
			NetworkManager.isMobileNetwork(this, new Runnable()
			{
				@Override
				public void run()
				{
					show(ListFragment.class, arguments);
				}
			});
		}
	}

	private void show(Class<? extends Fragment> fragmentClass, Bundle arguments)
	{
		// Both callers can run after an asynchronous step, when the activity may be finishing or
		// have saved its state; commitAllowingStateLoss avoids the exception a plain commit throws
		// after state is saved.
		if (!isFinishing())
		{
			getFragmentManager().beginTransaction()
				.replace(R.id.container, Fragment.instantiate(this, fragmentClass.getName(), arguments), fragmentClass.getName())
				.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The billing result comes to the activity; its fragments handle it.
		Fragment fragment = getFragmentManager().findFragmentByTag(ListFragment.class.getName());
		// Without a list fragment, for example while a detail is shown, the result is dropped
		// here.
		if (fragment != null)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
		// Anything that is not a BaseFragment, or one returning false, gets the default back
		// handling.
		if (!(fragment instanceof BaseFragment) || !((BaseFragment) fragment).onBackPress())
		{
			super.onBackPressed();
		}
	}

	/**
	 * Asks the backend for the game and falls back to the downloaded copy.
	 */
	private class LoadGameTask extends AsyncTask<String, Void, Game>
	{
		@Override
		protected Game doInBackground(String... params)
		{
			// Runs off the main thread. An empty games list falls back to <gameID>.json in the
			// content directory; any exception, whether from the backend call or the file, skips
			// that fallback and returns null.
			String gameID = params[0];
			Game game = null;
			try
			{
				String userID = TelmerelUser.getCurrentUser() == null ? null : TelmerelUser.getCurrentUser().getObjectId();
				String language = DataProvider.with(MainActivity.this).global().getLanguageCode();
				Location location = LocationService.with(MainActivity.this).current();
				List<Game> games = GameList.createGameListByJson(BackendProxy.getGames(MainActivity.this, userID, language, gameID, location)).getGames();
				if (!games.isEmpty())
				{
					game = games.get(0);
				}
				else
				{
					File file = new File(StorageProvider.with(MainActivity.this).getContentDirectory(), gameID + ".json");
					if (file.exists())
					{
						game = new Gson().fromJson(Files.toString(file, Charsets.UTF_8), Game.class);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return game;
		}

		@Override
		protected void onPostExecute(Game game)
		{
			// No game from either source ends the activity rather than leaving an empty container.
			if (game == null)
			{
				finish();
			}
			else
			{
				Bundle arguments = new Bundle();
				arguments.putParcelable("ARG_SELECTED_GAME", game);
				show(DetailFragment.class, arguments);
			}
		}
	}
}
