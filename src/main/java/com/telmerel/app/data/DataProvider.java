/*
 * Stores app-wide settings and per-game progress in two private SharedPreferences files. A call
 * chain starts with with(context), then global() or game(id). Each step builds a new object, so
 * nothing is cached between calls. Global holds credits, the language code, an invitation id and a
 * one-shot flag. GamePlay appends the game id to every key, so all games share one file without
 * clashing. Writes use apply(), so they are queued rather than written synchronously.
 */
package com.telmerel.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DataProvider {

	public static DataProvider.Request with(Context context) {
		return new DataProvider.Request(context);
	}

	public static class Request {

		private final Context context;

		private Request(Context context) {
			this.context = context;
		}

		public Request.Global global() {
			return new Request.Global();
		}

		public Request.GamePlay game(String gameID) {
			return new Request.GamePlay(gameID);
		}

		public class Global {

			private static final String CREDITS = "CREDITS";
			private static final String FIRST_CHEATING = "FIRST_CHEATING";
			private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
			private static final String INVITATION_ID = "INVITATION_ID";
			private static final String LOCATION = "LOCATION";
			/**
			 * The preference file is named after the class, so every Global instance reads and
			 * writes the same file.
			 */
			private SharedPreferences sharedPreferences = Request.this.context.getSharedPreferences(Global.class.getSimpleName(), Context.MODE_PRIVATE);

			private Global() {
			}

			public int getCredits() {
				return sharedPreferences.getInt(CREDITS, 0);
			}

			public void setCredits(int credits) {
				sharedPreferences.edit().putInt(CREDITS, credits).apply();
			}

			public void clear() {
				sharedPreferences.edit().clear().apply();
			}

			/**
			 * Returns true only on the first call, or the first call after clear(); it then stores
			 * false, so every later call returns false.
			 */
			public boolean isFirstCheat() {
				final boolean result = sharedPreferences.getBoolean(FIRST_CHEATING, true);
				if (result) {
					sharedPreferences.edit().putBoolean(FIRST_CHEATING, false).apply();
				}
				return result;
			}

			public String getLanguageCode() {
				// The default is the device locale's language upper-cased, so "en" becomes "EN".
				// The setter upper-cases too, so stored and default values compare alike.
				return sharedPreferences.getString(LANGUAGE_CODE, Locale.getDefault().getLanguage().toUpperCase());
			}

			public void setLanguageCode(String languageCode) {
				// A null code throws NullPointerException from toUpperCase.
				sharedPreferences.edit().putString(LANGUAGE_CODE, languageCode.toUpperCase()).apply();
			}

			public String getInvitationId() {
				return sharedPreferences.getString(INVITATION_ID, null);
			}

			public void setInvitationId(String value) {
				sharedPreferences.edit().putString(INVITATION_ID, value).apply();
			}
		}

		public class GamePlay {

			private static final String FIELD_START_TIME = "FIELD_START_TIME";
			private static final String FIELD_FINISH_TIME = "FIELD_FINISH_TIME";
			private static final String FIELD_LAST_VISITED_SLIDE = "FIELD_LAST_VISITED_SLIDE";
			private static final String FIELD_VISITED_SLIDES = "FIELD_VISITED_SLIDES";
			private static final String FIELD_NOTES = "FIELD_NOTES";
			private static final String FIELDS_INVENTORIES = "FIELDS_INVENTORIES";
			private static final String FIELD_CHEATING = "FIELD_CHEATING";

			private SharedPreferences sharedPreferences;
			private final String gameID;

			public GamePlay(String gameID) {
				this.gameID = gameID;
				// The file name comes from the class name, so every game's values live in one file
				// and are told apart by the gameID suffix that field() adds.
				this.sharedPreferences = Request.this.context.getSharedPreferences(GamePlay.class.getSimpleName(), Context.MODE_PRIVATE);
			}

			/**
			 * Creates an empty inventory list when the JSON had none. It then roots content paths
			 * at local storage for downloadable games, or at the game URL otherwise. Last, it
			 * grants every item whose trigger is default. Because addInventory skips ids already
			 * stored, running this again adds no duplicates, and setPath ignores repeat calls on
			 * the same content.
			 */
			public void initialize(Game game, GameContent content) {
				if (content.inventories == null) {
					content.inventories = new ArrayList<GameInventory>();
				}

				if (game.downloadable) {
					final File storageDirectory = StorageProvider.with(context).getContentDirectory();
					// The root becomes a file URI of the games directory plus the game id, e.g. a
					// directory named after gameID "42" under the content directory.
					content.setPath(Uri.fromFile(new File(storageDirectory, gameID)).toString());
				} else {
					content.setPath(game.gameURL);
				}

				for (GameInventory inventory : content.inventories) {
					if (GameInventory.TRIGGER_DEFAULT.equals(inventory.itemTrigger)) {
						addInventory(inventory.itemID);
					}
				}
			}

			// Preference keys of this game, built from the names of the FIELD* constants
			private String[] getFields() {
				final ArrayList<String> result = new ArrayList<>();
				// The constants' values equal their names, so a constant's name can serve as its
				// key. FIELDS_INVENTORIES also starts with "FIELD", so clear() removes inventory
				// as well. A new key constant must keep both rules, or clear() will miss it.
				final Field[] fields = getClass().getDeclaredFields();
				for (Field f : fields) {
					if (f.getName().startsWith("FIELD")) {
						result.add(field(f.getName()));
					}
				}
				return result.toArray(new String[1]);
			}

			/**
			 * Key for this game, e.g. FIELD_NOTES with gameID "42" gives "FIELD_NOTES42".
			 */
			private String field(String fieldId) {
				return fieldId + gameID;
			}

			/**
			 * Removes only this game's keys in one batched edit, so other games' progress stays.
			 */
			public void clear() {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				for (String fieldKey : getFields()) {
					editor.remove(fieldKey);
				}
				editor.apply();
			}

			public long getStartTime() {
				return sharedPreferences.getLong(field(FIELD_START_TIME), 0);
			}

			public void setStartTime(long startTime) {
				sharedPreferences.edit().putLong(field(FIELD_START_TIME), startTime).apply();
			}

			public long getFinishTime() {
				return sharedPreferences.getLong(field(FIELD_FINISH_TIME), 0);
			}

			public void setFinishTime(long finishTime) {
				sharedPreferences.edit().putLong(field(FIELD_FINISH_TIME), finishTime).apply();
			}

			/**
			 * Stored as one comma-joined string. An absent or empty value yields an empty list.
			 * Slide ids must not contain commas, or they split into several entries.
			 */
			public ImmutableList<String> getVisitedSlides() {
				final ImmutableList.Builder<String> builder = ImmutableList.builder();
				final String data = sharedPreferences.getString(field(FIELD_VISITED_SLIDES), "");
				if (!Strings.isNullOrEmpty(data)) {
					builder.add(data.split(","));
				}
				return builder.build();
			}

			/**
			 * Appends without checking for duplicates, so visiting a slide twice lists it twice;
			 * e.g. "1,2" plus "2" stores "1,2,2".
			 */
			public void setSlideVisited(String slideId) {
				final ImmutableList<String> visitedSlides = ImmutableList.<String>builder().addAll(getVisitedSlides()).add(slideId).build();
				sharedPreferences.edit().putString(field(FIELD_VISITED_SLIDES), TextUtils.join(",", visitedSlides)).apply();
			}

			/**
			 * Falls back to the last entry of the visited list, then to "1" when nothing has been
			 * visited yet.
			 */
			public String getLastVisitedSlideID() {
				String slideId = sharedPreferences.getString(field(FIELD_LAST_VISITED_SLIDE), null);
				if (slideId == null) {
					List<String> slides = getVisitedSlides();
					if (slides.isEmpty()) {
						slideId = "1";
					} else {
						slideId = slides.get(slides.size() - 1);
					}
				}
				return slideId;
			}

			public void setLastVisitedSlideID(String slideId) {
				sharedPreferences.edit().putString(field(FIELD_LAST_VISITED_SLIDE), slideId).apply();
			}

			public String getNote() {
				return sharedPreferences.getString(field(FIELD_NOTES), "");
			}

			public void setNote(String note) {
				sharedPreferences.edit().putString(field(FIELD_NOTES), note).apply();
			}

			public List<String> getInventories() {
				final String inventoryFieldKey = field(FIELDS_INVENTORIES);
				String inventoriesIdsData = sharedPreferences.getString(inventoryFieldKey, null);
				// The stored form is "|a|b|". substring(1) drops the leading bar to give "a|b|",
				// and split drops the trailing empty part, giving [a, b]. A missing key gives an
				// empty list.
				return Lists.newArrayList(inventoriesIdsData == null ? new String[0] : inventoriesIdsData.substring(1).split("\\|"));
			}

			public boolean addInventory(String inventoryId) {
				final String inventoryFieldKey = field(FIELDS_INVENTORIES);
				// The default "|" makes the first id store as "|a|". Wrapping the id in bars on
				// both sides makes contains match whole ids only, so "1" is not found in "|11|".
				String inventoriesIdsData = sharedPreferences.getString(inventoryFieldKey, "|");
				final boolean needAdd = !inventoriesIdsData.contains("|" + inventoryId + "|");
				if (needAdd) {
					inventoriesIdsData += inventoryId + "|";
					sharedPreferences.edit().putString(inventoryFieldKey, inventoriesIdsData).apply();
				}
				return needAdd;
			}

			public boolean hasCheat() {
				return sharedPreferences.getBoolean(field(FIELD_CHEATING), false);
			}

			public boolean toggleCheat() {
				// Flips the stored flag and returns the new value; on an unset flag the first call
				// stores and returns true.
				boolean result = !sharedPreferences.getBoolean(field(FIELD_CHEATING), false);
				sharedPreferences.edit().putBoolean(field(FIELD_CHEATING), result).apply();
				return result;
			}
		}
	}
}
