/*
 * Backs a list of games. getView fills each row from a Game: its text, its category, its star
 * rating, its distance from the current location, and an image clipped by a circle mask and loaded
 * through Picasso. getGames merges games read from JSON files in local storage with games fetched
 * from the backend, ordered by ListComparator, and the caller hands the result to setDataSet.
 * onResume and onPause register and unregister a receiver for scan intents. Its handler opens game
 * URIs, records a game's finish time, or redeems a credit card in a background task that updates
 * the stored credits and reports the outcome in a dialog.
 */
package com.telmerel.app.adapters;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.io.Files;
import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Game;
import com.telmerel.app.data.GameList;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.proxy.BackendProxy;
import com.telmerel.app.proxy.SchemeProxy;
import com.telmerel.app.services.LocationService;
import com.telmerel.app.utils.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameListAdapter extends BaseAdapter {

  private final Context context;
  private final Receiver receiver;
  /**
   * Null until setDataSet and after resetDataSet; getCount treats null as an empty list.
   */
  private List<Game> gameList;
  /**
   * Decoded once; each row's transformation gets its own copy, because the transformation recycles
   * the mask it holds.
   */
  private final Bitmap mask;

  public GameListAdapter(Context context) {
    this.context = context;
    this.receiver = new Receiver();
    this.mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.game_list_circle_mask);
  }

  /**
   * Registers the scan receiver through IntentManager; onPause must undo it, so calls should come
   * in matched pairs.
   */
  public void onResume() {
    new IntentManager.IntentFilterBuilder(context)
    .onScan()
    .registerLocal(receiver);
  }

  public void onPause() {
    IntentManager.unregister(context, receiver);
  }

  @Override
  public int getCount() {
    return gameList == null ? 0 : gameList.size();
  }

  @Override
  public Game getItem(int position) {
    // Positions at or past the end give null instead of throwing.
    return position < getCount() ? gameList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so ids do not follow a game when the data set changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater
          .from(parent.getContext())
          .inflate(R.layout.game_list_item, null);
    }

    if (convertView != null) {

      // A holder is created once per row view and kept in its tag, so recycled rows reuse their
      // bound views.
      if (convertView.getTag() == null) {
        convertView.setTag(new ViewHolder(convertView));
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();

      Game game = getItem(position);
      holder.title.setText(game.title);
      holder.description.setText(game.shortDesc);
      holder.creator.setText(game.creator);

      holder.played.setText(String.format(parent.getContext().getString(R.string.game_list_item_played_format), game.playedTime));
      holder.duration.setText(String.format(parent.getContext().getString(R.string.game_list_item_duration_format), game.playTime));

      Location currentLocation = LocationService.with(context).current();
      Location gameLocation = game.getLocation();
      // Location.distanceTo gives meters, and dividing by 0.76 scales that value, so 152 m shows
      // as 200. With no current fix or no game location the row shows 0.
      int distance = currentLocation == null || gameLocation == null ? 0 : (int) (currentLocation.distanceTo(gameLocation) / 0.76f);
      holder.distance.setText(String.format(parent.getContext().getString(R.string.game_list_item_distance_format), distance));

      // The length check also hides the category when the string holds only commas, because
      // ",,".split(",") yields an empty array. INVISIBLE keeps the space in the layout.
      if (!Strings.isNullOrEmpty(game.categories)
          && game.categories.split(",").length > 0) {
        holder.category.setVisibility(View.VISIBLE);
        holder.category.setText(UiHelper.getCategoryCaption(parent.getContext(), game.categories));
        holder.category.setBackgroundColor(UiHelper.getCategoryColor(parent.getContext(), game.categories));
      } else {
        holder.category.setVisibility(View.INVISIBLE);
      }

      int rating = game.rating;
      for (int i = 0; i < holder.ratingContainer.getChildCount(); i++) {
        // Child i shows a yellow star when i + 1 <= rating. For example, rating 3 with five
        // children lights the first three, and rating 0 leaves all of them white.
        int resID = (i + 1) <= rating ? R.drawable.star_yellow : R.drawable.star_white;
        ((ImageView) holder.ratingContainer.getChildAt(i)).setImageDrawable(parent.getResources().getDrawable(resID));
      }

      Picasso picasso = Picasso.with(parent.getContext());
      RequestCreator requestCreator;

      // prefer the locally stored image, fall back to the remote one
      if (game.listImagePath != null && new File(game.listImagePath).exists()) {
        requestCreator = picasso.load(new File(game.listImagePath));
      } else {
        requestCreator = picasso.load(Uri.parse(game.listImageUrl));
      }

      // Resizing to the mask's size before the transform matters, because the transform draws the
      // source at the origin onto a bitmap the size of the mask.
      requestCreator.resize(mask.getWidth(), mask.getHeight())
        .centerCrop()
        .transform(new CircleMaskTransformation(mask.copy(mask.getConfig(), false)))
        .into(holder.image);
    }

    return convertView;
  }

  public int getCredits() {
    return DataProvider.with(context).global().getCredits();
  }

  /**
   * Storage games are added before backend games. The sorted set drops any later element that
   * compares equal, that is, one with the same distance and the same game ID, so a game present in
   * both sources keeps its stored copy. Either source comes back empty on failure, so the result
   * may be empty but not null.
   */
  public List<Game> getGames(Arguments.LIST_TYPE listType) {
    GameList gamesBackend = getGamesFromBackend(listType);
    GameList gamesStorage = getGamesFromStorage();
    Location location = LocationService.with(context).current();

    ListComparator comparator = new ListComparator(location);

    return ImmutableSortedSet.orderedBy(comparator)
        .addAll(gamesStorage.getGames())
        .addAll(gamesBackend.getGames())
        .build()
        .asList();
  }

  private GameList getGamesFromBackend(Arguments.LIST_TYPE listType) {
    GameList games;
    try {
      // With no connection the throw goes to the catch below, and the backend part of the list
      // becomes empty.
      if (!NetworkManager.hasConnection(context, false)) throw new Exception("Network disabled!");

      String languageCode = DataProvider.with(context).global().getLanguageCode();
      Location location = LocationService.with(context).current();
      // without a fix the backend is asked for all games; with one, the accuracy field of a copy
      // carries the search radius in meters to the backend
      if (location != null) {
        location = new Location(location);
        location.setAccuracy(2E07f);
      }

      // The list type replaces the default radius: WORLDWIDE keeps 2E07 m, NEARBY uses 20000 m,
      // and any other type uses 0. A null type leaves 2E07 m.
      if (location != null && listType != null) {
        float meters;
        switch (listType) {
          case WORLDWIDE:
            meters = 2E07f;
            break;

          case NEARBY:
            meters = 20000.0f;
            break;

          default:
            meters = 0.0f;
            break;
        }
        location.setAccuracy(meters);
      }

      // The user ID is null when no user is signed in.
      String userID = TelmerelUser.getCurrentUser() == null ? null : TelmerelUser.getCurrentUser().getObjectId();
      JSONObject listJson = BackendProxy.getGames(context, userID, languageCode, null, location);
      games = GameList.createGameListByJson(listJson);
    } catch(Exception e) {
      e.printStackTrace();
      games = new GameList();
    }
    return games;
  }

  private GameList getGamesFromStorage() {
    GameList games;
    File gamesDir = StorageProvider.with(context).getContentDirectory();
    // If listFiles returns null, the loop below throws inside the try, and the stored list comes
    // back empty.
    File[] gameFiles = gamesDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File file, String filename) {
        return filename.endsWith(".json");
      }
    });

    try {
      JSONArray gamesJsonArr = new JSONArray();
      for (File gameFile : gameFiles) {
        // A single unreadable or malformed file aborts the whole stored list, through the catch.
        JSONObject gameJson = new JSONObject(Files.toString(gameFile, Charsets.UTF_8));
        gamesJsonArr.put(gameJson);
      }
      // Wraps the files in a {"games": [...]} object so that the same parser as for backend
      // responses can read them.
      JSONObject gameListJson = new JSONObject().put("games", gamesJsonArr);
      games = GameList.createGameListByJson(gameListJson);

      for (Game game : games.getGames()) {
        File file;

        // Image paths are set only when the file exists. A null listImagePath makes getView load
        // listImageUrl instead.
        file = new File(gamesDir, game.gameID + StorageProvider.IMAGE_LIST_POSTFIX);
        game.listImagePath = file.exists() ? file.getPath() : null;

        file = new File(gamesDir, game.gameID + StorageProvider.IMAGE_DETAIL_POSTFIX);
        game.detailImagePath = file.exists() ? file.getPath() : null;
      }

    } catch(Exception e) {
      e.printStackTrace();
      games = new GameList();
    }

    return games;
  }

  /**
   * The list is kept as given and not copied; notifyDataSetChanged makes the list view rebind its
   * rows.
   */
  public void setDataSet(List<Game> gameList) {
    this.gameList = gameList;
    notifyDataSetChanged();
  }

  public void resetDataSet() {
    this.gameList = null;
    notifyDataSetChanged();
  }

  // clips the loaded image to the shape of the mask
  static class CircleMaskTransformation implements Transformation {

    /**
     * Single-use: transform recycles this bitmap, which is why getView builds a new instance with
     * a fresh copy for every row.
     */
    Bitmap mask;

    public CircleMaskTransformation(Bitmap mask) {
      this.mask = mask;
    }

    @Override
    public String key() {
      // A constant key means Picasso's cache treats every instance as the same transformation.
      return "transformListItem";
    }

    @Override
    public Bitmap transform(Bitmap source) {
      Bitmap destination = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), source.getConfig());
      Canvas canvas = new Canvas(destination);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // DST_IN keeps the pixels already drawn only where the mask is opaque, scaled by the mask's
      // alpha, which cuts the image to the mask's shape.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

      canvas.drawBitmap(source, 0, 0, null);
      canvas.drawBitmap(mask, 0, 0, paint);
      paint.setXfermode(null);

      // Recycling the source follows Picasso's rule for transformations that return a new bitmap.
      mask.recycle();
      source.recycle();

      return destination;
    }
  }

  /**
   * The annotated fields are filled by the generated ViewInjector for this holder.
   */
  static class ViewHolder {
    @InjectView(R.id.game_list_item_titleField)
    TextView title;
    @InjectView(R.id.game_list_item_cetegoryField)
    TextView category;
    @InjectView(R.id.game_list_item_descField)
    TextView description;
    @InjectView(R.id.game_list_item_creatorField)
    TextView creator;
    @InjectView(R.id.game_list_item_playedField)
    TextView played;
    @InjectView(R.id.game_list_item_durationField)
    TextView duration;
    @InjectView(R.id.game_list_item_distanceField)
    TextView distance;
    @InjectView(R.id.game_list_item_imageField)
    ImageView image;
    @InjectView(R.id.ratingContainer)
    ViewGroup ratingContainer;

    public ViewHolder(View view) {
      ButterKnife.inject(this, view);

      // The image starts empty, so nothing shows until Picasso delivers the row's picture.
      image.setImageDrawable(null);
    }
  }

  /**
   * An inner class, so handleScan uses the adapter's context field and not the context passed to
   * onReceive.
   */
  class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.telmerel.intent.action.SCAN".equals(intent.getAction())) {
        handleScan(intent);
      }
    }

    private void handleScan(Intent intent) {
      // External URLs are unwrapped first. The result is then tested against the schemes in order:
      // credit card, game detail, first slide, game finished.
      String data = intent.getStringExtra(IntentManager.EXTRA_SCAN);
      if (SchemeProxy.isExternalUrl(data)) {
        data = SchemeProxy.parseExternalUrl(data);
      }
      if (SchemeProxy.isCreditCard(data)) {
        // Without a connection, a card scan is dropped with no message.
        if (NetworkManager.hasConnection(context, true)) {
          new CreditCardValidation().execute(Uri.parse(data));
        }
      } else if (SchemeProxy.isGameDetail(data)) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
      } else if (SchemeProxy.isStartFirstSlide(data)) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
      } else if (SchemeProxy.isGameFinished(data)) {
        String gameID = SchemeProxy.getParamGameID(data);
        if (!Strings.isNullOrEmpty(gameID)) {
          // A finish time is stored only if the game has a positive start time, so a finish scan
          // for an unstarted game is ignored.
          if (DataProvider.with(context).game(gameID).getStartTime() > 0) {
            DataProvider.with(context).game(gameID).setFinishTime(Calendar.getInstance().getTimeInMillis());
          }
        }
      }
    }

    class CreditCardValidation extends AsyncTask<Uri, Integer, Integer> {

      /**
       * The result is the number of credits bought, or a negative error code that onPostExecute
       * turns into a message.
       */
      @Override
      protected Integer doInBackground(Uri... params) {
        String userID = TelmerelUser.getCurrentUser() == null ? null : TelmerelUser.getCurrentUser().getObjectId();
        int result = BackendProxy.purchaseCreditByCard(
            context,
            userID,
            SchemeProxy.getParamCardID(params[0].toString())
        );

        // Zero or more counts as success. The backend is told the new total before it is stored
        // locally. For example, 5 stored credits and a card worth 10 send and store 15.
        if (result > -1) {
          int credits = DataProvider.with(context).global().getCredits();
          BackendProxy.userPurchasedCredit(context, userID, credits + result);
          DataProvider.with(context).global().setCredits(credits + result);
        }

        return result;
      }

      @Override
      protected void onPostExecute(Integer credits) {
        if (credits < 0) {
          // -1, -2 and -3 have their own messages; any other negative value gets the generic
          // validation error.
          int messageID = credits == -1 ? R.string.purchase_credit_user_not_found :
                          credits == -2 ? R.string.purchase_credit_card_not_found :
                          credits == -3 ? R.string.purchase_credit_card_already_used :
                          R.string.purchase_credit_validation_error;
          new AlertDialog.Builder(context)
              .setMessage(messageID)
              .setPositiveButton("OK", null)
              .show();
        } else {
          // This is read after doInBackground stored the sum, so the dialog shows the credits
          // bought and the new total, for example 10 and 15.
          int totalCredits = DataProvider.with(context).global().getCredits();
          String message = String.format(context.getString(R.string.purchase_credit_message), credits, totalCredits);
          new AlertDialog.Builder(context)
              .setMessage(message)
              .setPositiveButton("OK", null)
              .show();

          IntentManager.bind(context);
        }
      }
    }
  }

  // orders games by distance from the current location, games without a location last, and games
  // at the same distance or without a current location by game ID; equal game IDs there compare as
  // the same game
  private class ListComparator implements Comparator<Game> {

    private final Location currentLocation;

    public ListComparator(Location currentLocation) {
      this.currentLocation = currentLocation;
    }

    @Override
    public int compare(Game lhs, Game rhs) {

      int result = 0;
      // With no current location, games are ordered by game ID alone.
      if (currentLocation != null) {
        result = Float.compare(distanceTo(lhs), distanceTo(rhs));
      }
      return result != 0 ? result : lhs.gameID.compareTo(rhs.gameID);
    }

    private float distanceTo(Game game) {
      Location gameLocation = game.getLocation();
      // Float.MAX_VALUE puts games without a location after any real distance; two such games tie
      // and fall back to ID order.
      return gameLocation == null ? Float.MAX_VALUE : currentLocation.distanceTo(gameLocation);
    }
  }
}
