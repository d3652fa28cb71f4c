// Stand-in for the game's backend server: the records it holds and their loading from the data files.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server starts with, read from its data folder: users.json, games.json,
 * languages.json, products.json (product ID to credits), cards.json (card ID to credits) and
 * ads.json. Images sit in images/, ad banners and forms in ads/, and each game's content in
 * content/<gameID>/.
 */
final class BackendData {

	static final class User {
		String userID;
		String realName;
		String email;
		String password;
		String fbID;
		int credits;
	}

	static final class Place {
		double latitude;
		double longitude;
	}

	/**
	 * A game as the data file has it. The list and detail images are file names in images/; the
	 * server turns them into listImageUrl and detailImageUrl.
	 */
	static final class Game {
		String gameID;
		String title;
		String categories;
		String shortDesc;
		String longDesc;
		String listImage;
		String detailImage;
		int rating;
		String creator;
		String creatorID;
		int playedTime;
		int price;
		int playTime;
		String teaserID;
		String lang;
		int slideNum;
		float startDistance;
		float gameSizeMB;
		boolean downloadable;
		boolean underDevelopment;
		Place location;
	}

	/**
	 * An ad shown to users of the language within radius meters of the place. banner and form are
	 * file names in ads/.
	 */
	static final class AdLine {
		String language;
		Place location;
		double radius;
		String banner;
		String form;
	}

	final File dir;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Game> games = new LinkedHashMap<>();
	final JsonArray languages;
	final Map<String, Integer> products;
	final Map<String, Integer> cards;
	final List<AdLine> ads;

	BackendData(File dir) throws IOException {
		this.dir = dir;
		List<User> userList = read("users.json", new TypeToken<List<User>>() {}.getType());
		for (User user : userList) {
			users.put(user.userID, user);
		}
		List<Game> gameList = read("games.json", new TypeToken<List<Game>>() {}.getType());
		for (Game game : gameList) {
			games.put(game.gameID, game);
		}
		JsonObject languageList = read("languages.json", JsonObject.class);
		languages = languageList.getAsJsonArray("languages");
		products = read("products.json", new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());
		cards = read("cards.json", new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());
		ads = read("ads.json", new TypeToken<List<AdLine>>() {}.getType());
	}

	private <T> T read(String name, Type type) throws IOException {
		try (Reader reader = Files.newBufferedReader(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			T value = new Gson().fromJson(reader, type);
			if (value == null) {
				throw new IOException(name + " is empty");
			}
			return value;
		}
	}
}
