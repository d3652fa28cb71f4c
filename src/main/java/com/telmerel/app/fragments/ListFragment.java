/*
 * Shows a list of games, refreshes it and shows a banner fetched from the backend above it. An
 * AsyncTaskLoader with id 1 fills GameListAdapter off the main thread through getGames.
 * Swipe-to-refresh, a confirmed language choice and location broadcasts each rerun that loader
 * with forceLoad. The ReloadBanner task fetches two strings for the banner and then starts a
 * delayed animator. That animator's listener sets the banner's visibility from the
 * STATE_BANNER_VISIBLE flag and pads the list with a blank footer. The state bundle holding the
 * flag is saved with the instance and merged back in onViewCreated, and the receiver is registered
 * only between onResume and onPause.
 */
package com.telmerel.app.fragments;

import android.animation.Animator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.activities.MapActivity;
import com.telmerel.app.adapters.GameListAdapter;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Game;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.providers.PurchaseProvider;
import com.telmerel.app.proxy.BackendProxy;
import com.telmerel.app.services.LocationService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Game>>, View.OnClickListener, AdapterView.OnItemClickListener, LanguageSelectorFragment.LanguageDialogListener {

	/** OBJECTS */
	
	private static final String STATE_BANNER_VISIBLE = "STATE_BANNER_VISIBLE";

	/**
	 * One instance, so the object registered in onResume is the same one onPause unregisters.
	 */
	private final Receiver receiver = new Receiver();
	private GameListAdapter gameListAdapter;
	private PurchaseProvider purchaseProvider;
	/**
	 * Holds STATE_BANNER_VISIBLE; every read defaults to true, so a missing key counts as visible.
	 */
	private Bundle state = new Bundle();

	/**
	 * dummyFooter is a blank list footer sized to footer's measured height, replaced on each
	 * banner animation so at most one is attached.
	 */
	private View footer, dummyFooter;
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	
	private View banner;
	private ImageView bannerImage;
	/**
	 * Filled by ReloadBanner with "banner" and "form" strings, cleared before each result, and
	 * handed to BannerFragment when the banner is tapped.
	 */
	private Bundle bannerArguments = new Bundle();

	/** EVENTS */

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		purchaseProvider = new PurchaseProvider(getActivity());
		gameListAdapter = new GameListAdapter(getActivity());
		// Every later reload looks the loader up with getLoader(1), so this id must match those
		// calls.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.game_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			// Merges the saved banner flag into the existing bundle rather than replacing it.
			state.putAll(savedInstanceState);
		}
		listView = (ListView) view.findViewById(R.id.game_list_listView);
		footer = view.findViewById(R.id.game_list_footer);
		banner = view.findViewById(R.id.game_list_banner);
		bannerImage = (ImageView) view.findViewById(R.id.game_list_banner_image);
		setupListView();
		setupBanner();
		view.findViewById(R.id.game_list_mapButton).setOnClickListener(this);
		view.findViewById(R.id.game_list_languageButton).setOnClickListener(this);
		view.findViewById(R.id.game_list_action_bar_left).setOnClickListener(this);
		view.findViewById(R.id.game_list_action_bar_right).setOnClickListener(this);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.game_list_swipe_refresh);
		refreshLayout.setSize(SwipeRefreshLayout.LARGE);
		// The spinner's end position is the game_list_refresh_top_margin dimension, measured from
		// the top.
		refreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.game_list_refresh_top_margin));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reruns the existing loader; onLoadFinished clears the spinner when the new list
				// arrives.
				getLoaderManager().getLoader(1).forceLoad();
			}
		});
		// Fills the right action bar text with the current credits.
		bind();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the banner flag out so onViewCreated can restore it after recreation.
		outState.putAll(state);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A single location request is made only while location services report enabled.
		if (LocationService.settings(getActivity()).isLocationServicesEnabled(true)) {
			LocationService.with(getActivity()).provider(LocationService.PROVIDER_MIXED).cancelAfter(4000L).requestSingleUpdate();
			if (LocationService.settings(getActivity()).isGpsProviderEnabled(true)) {
				LocationService.settings(getActivity()).isNetworkProviderEnabled(true);
			}
		}
		// Listens for bind, location-changed, minimize and hide broadcasts; onPause must
		// unregister the same receiver.
		new IntentManager.IntentFilterBuilder(getActivity()).onBind().onLocationChanged().onMinimizeView().onHideView().registerLocal(receiver);
		gameListAdapter.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the banner, cancels the location request and unregisters the receiver while the
		// fragment is not in front.
		closeBanner();
		LocationService.with(getActivity()).cancel();
		IntentManager.unregister(getActivity(), receiver);
		gameListAdapter.onPause();
	}

	@Override
	public void onDestroy() {
		purchaseProvider.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Builds three parallel lists from the adapter's items, so index i in each refers to the
		// same game; with three games each list has three entries, and with none the map gets
		// three empty lists.
		if (view.getId() == R.id.game_list_mapButton) {
			ArrayList<LatLng> locations = new ArrayList<LatLng>();
			ArrayList<String> captions = new ArrayList<String>();
			ArrayList<String> gameIDs = new ArrayList<String>();
			for (int i = 0; i < gameListAdapter.getCount(); i++) {
				Game game = gameListAdapter.getItem(i);
				locations.add(game.getLatLng());
				captions.add(game.title);
				gameIDs.add(game.gameID);
			}
			Intent intent = new Intent(getActivity(), MapActivity.class);
			intent.putParcelableArrayListExtra("ARG_LOCATION", locations);
			intent.putStringArrayListExtra("ARG_CAPTION", captions);
			intent.putStringArrayListExtra("ARG_GAME", gameIDs);
			startActivity(intent);
		} else if (view.getId() == R.id.game_list_languageButton) {
			// The dialog reports back through setTargetFragment to this fragment's
			// LanguageDialogListener methods.
			if (NetworkManager.hasConnection(getActivity(), true)) {
				LanguageSelectorFragment dialog = new LanguageSelectorFragment();
				dialog.setTargetFragment(ListFragment.this, 0);
				dialog.show(getFragmentManager(), "dialog");
			}
		} else if (view.getId() == R.id.game_list_action_bar_left) {
			// Adds the scanner on top of this list rather than replacing it, passing the same
			// arguments bundle; back pops it.
			getFragmentManager().beginTransaction()
											   .addToBackStack(null)
											   .add(R.id.container, instantiate(getActivity(), ScannerFragment.class.getName(), getArguments()), ScannerFragment.class.getName())
											   .commit();
		} else if (view.getId() == R.id.game_list_action_bar_right) {
			// Opening the purchase selector needs both a signed-in user and a connection.
			if (TelmerelUser.getCurrentUser() != null && NetworkManager.hasConnection(getActivity(), true)) {
				purchaseProvider.openProductSelector();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions include the header view, so position 1 is the first game; the header was added
		// as not selectable, so position 0 never arrives here.
		Game game = (Game) parent.getItemAtPosition(position);
		// Stores the selection in this fragment's own arguments, which then go to DetailFragment;
		// getArguments must be non-null here.
		getArguments().putParcelable("ARG_SELECTED_GAME", game);
		getFragmentManager().beginTransaction()
										   .addToBackStack(null)
										   .replace(R.id.container, instantiate(getActivity(), DetailFragment.class.getName(), getArguments()), DetailFragment.class.getName())
										   .commit();
	}

	/** LOADER */

	@Override
	public Loader<List<Game>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<Game>>(getActivity()) {
			@Override
			protected void onStartLoading() {
				// Shows the spinner and loads. Loaders start at onStart, after onViewCreated has set
				// refreshLayout.
				refreshLayout.setRefreshing(true);
				forceLoad();
			}

			@Override
			protected void onStopLoading() {
				// Only hides the spinner; a load already running still delivers its result.
				refreshLayout.setRefreshing(false);
			}

			@Override
			public List<Game> loadInBackground() {
				// Runs on a worker thread; getListType may pass null when no list type argument is
				// set.
				return gameListAdapter.getGames(getListType());
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Game>> loader, List<Game> data) {
		// Clears the spinner before handing the list to the adapter.
		if (gameListAdapter != null) {
			refreshLayout.setRefreshing(false);
			gameListAdapter.setDataSet(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Game>> loader) {
		if (gameListAdapter != null) {
			refreshLayout.setRefreshing(false);
			gameListAdapter.resetDataSet();
		}
	}

	/** LISTENERS */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded to the purchase provider, which decides whether it
		// applies.
		purchaseProvider.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLanguageDialogPositiveClick(DialogFragment dialog) {
		// A new language reloads the list, hides the current banner and asks for one in the new
		// language.
		getLoaderManager().getLoader(1).forceLoad();
		closeBanner();
		reloadBanner();
	}

	@Override
	public void onLanguageDialogNegativeClick(DialogFragment dialog) {
	}

	/** METHODS */

	private void bind() {
		TextView actionBarRight = (TextView) getActivity().findViewById(R.id.game_list_action_bar_right);
		// The credit count fills the placeholder in the game_list_action_bar_right string.
		actionBarRight.setText(String.format(getString(R.string.game_list_action_bar_right), gameListAdapter.getCredits()));
	}

	private void setupListView() {
		ListView listView = (ListView) getActivity().findViewById(R.id.game_list_listView);
		listView.setDividerHeight(0);
		listView.setEmptyView(getActivity().findViewById(R.id.game_list_listEmpty));
		// The header goes in before setAdapter, which older platform versions require;
		// isSelectable false keeps it out of item clicks.
		listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.game_list_header, null), null, false);
		listView.setAdapter(gameListAdapter);
		listView.setOnItemClickListener(this);
		gameListAdapter.notifyDataSetChanged();
	}

	private Arguments.LIST_TYPE getListType() {
		// Returns null without arguments or the key; otherwise the stored name becomes the enum,
		// so "NEARBY" gives LIST_TYPE.NEARBY and an unknown name makes valueOf throw.
		return (getArguments() != null && getArguments().containsKey("ARG_LIST_TYPE")) ? Arguments.LIST_TYPE.valueOf(getArguments().getString("ARG_LIST_TYPE")) : null;
	}

	private void setupBanner() {
		if (banner != null) {
			banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses bannerArguments as they stand at click time, so the fragment gets the
					// latest banner and form strings.
					Fragment fragment = instantiate(getActivity(), BannerFragment.class.getName(), bannerArguments);
					getFragmentManager().beginTransaction()
						.addToBackStack(null)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.add(R.id.container, fragment, BannerFragment.TAG)
						.commit();
				}
			});
		}
	}

	private void reloadBanner() {
		// No fetch is started without a connection or a known location; the banner then keeps its
		// current state.
		Location location = LocationService.with(getActivity()).current();
		if (NetworkManager.hasConnection(getActivity(), false) && location != null) {
			new ReloadBanner().execute(location);
		}
	}

	private void closeBanner() {
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}
	}

	/** INTERNALS */

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Dispatches on the action string; actions not listed are ignored.
			if ("com.telmerel.intent.action.BIND".equals(action)) {
				bind();
			} else if (IntentManager.ACTION_LOCATION_CHANGED.equals(action)) {
				handleLocationChange(context, intent);
			} else if ("com.telmerel.intent.actionACTION_MINIMIZE_VIEW".equals(action)) {
				handleMinimizeView();
			} else if ("com.telmerel.intent.actionACTION_HIDE_VIEW".equals(action)) {
				handleHideView();
			}
		}

		private void handleLocationChange(Context context, Intent intent) {
			// A new position reloads both the games and the banner.
			getLoaderManager().getLoader(1).forceLoad();
			reloadBanner();
		}

		private void handleMinimizeView() {
		}

		private void handleHideView() {
			// With the flag false, the next ReloadBanner returns early without contacting the
			// backend. Its empty result hides the banner only after the animator's delay, so it is
			// closed here at once.
			state.putBoolean(STATE_BANNER_VISIBLE, false);
			closeBanner();
			reloadBanner();
		}
	}

	private class ReloadBanner extends AsyncTask<Location, Integer, String[]> {

		@Override
		protected String[] doInBackground(Location... params) {
			// Skips the backend when the banner is flagged hidden; the empty result keeps it
			// hidden in onPostExecute.
			if (!state.getBoolean(STATE_BANNER_VISIBLE, true)) {
				return new String[0];
			}
			// Also empty once the fragment has left its activity, e.g. on leaving or rotating.
			Context context = getActivity();
			if (params.length == 0 || context == null) {
				return new String[0];
			}

			String userID = TelmerelUser.getCurrentUser() == null ? null : TelmerelUser.getCurrentUser().getObjectId();
			String language = DataProvider.with(context).global().getLanguageCode();
			// Works on a copy, so changing the accuracy leaves the caller's location untouched.
			Location location = new Location(params[0]);
			location.setAccuracy(20000000);
			return BackendProxy.getAdLine(context, userID, language, location);
		}

		@Override
		protected void onPostExecute(String[] strings) {
			bannerArguments.clear();
			// Exactly two strings mean a banner, image first and form second; any other length,
			// including the empty early returns, flags the banner hidden.
			if (strings.length == 2) {
				state.putBoolean(STATE_BANNER_VISIBLE, true);
				bannerArguments.putString("banner", strings[0]);
				bannerArguments.putString("form", strings[1]);
			} else {
				state.putBoolean(STATE_BANNER_VISIBLE, false);
			}
			// Without its activity the fragment has nothing to show the banner in.
			if (banner != null && getActivity() != null) {
				// No property is animated, so the 1000 ms delay and 1000 ms run act as timing for
				// the listener, which applies visibility and footer padding.
				final ViewPropertyAnimator animator = banner.animate().setStartDelay(1000).setDuration(1000).setListener(new BannerAnimatorListener());
				// The animator starts on both success and error, so visibility is applied even
				// when the image fails to load. Without an image Picasso calls neither, so it
				// starts at once.
				if (bannerArguments.getString("banner") == null) {
					animator.start();
					return;
				}
				// The banner string is loaded as an image into bannerImage.
				Picasso.with(getActivity()).load(bannerArguments.getString("banner")).into(bannerImage, new Callback(){
					@Override
					public void onSuccess() {
						animator.start();
					}

					@Override
					public void onError() {
						animator.start();
					}
				});
			}
		}

	}

	private class BannerAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {
			if (banner != null) {
				// Reads the flag when the animation starts, after its delay, so the latest result
				// decides visibility.
				banner.setVisibility(state.getBoolean(STATE_BANNER_VISIBLE, true) ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Drops the previous blank footer so repeated animations do not stack footers.
			if (dummyFooter != null) {
				listView.removeFooterView(dummyFooter);
			}
			if (footer != null && getActivity() != null) {
				// Takes the footer's height at this moment; before the footer is laid out this is
				// 0 and the padding is empty.
				int height = footer.getHeight();
				dummyFooter = new View(getActivity());
				dummyFooter.setMinimumHeight(height);
				listView.addFooterView(dummyFooter);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

}
