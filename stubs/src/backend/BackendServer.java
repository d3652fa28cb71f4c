// Stand-in for the game's backend server: a small HTTP server on loopback that holds users, games, languages, billing products, credit cards, ad lines, purchases, ratings, starts and inviters in memory.
//
// Command line, from the project root after `mvn compile` (port defaults to 18080, the data folder to stubs/backend):
//   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar backend.BackendServer [port [dataDir]]
// In a test: BackendServer server = BackendServer.start(18080, new File("stubs/backend")); ... server.stop();
//
// Requests (GET takes query parameters, POST a form); answers are JSON with "err" 0 on success:
//   POST /login           email, password                      -> the user {err, userID, realName, email, fbID}; err 1 wrong e-mail or password
//   POST /signup          fullName, email, password            -> the new user; err 2 e-mail taken
//   POST /facebookLogin   name, email, fbID                    -> the user found by fbID, else by e-mail, else created
//   POST /forgotPassword  email, lang                          -> records a reset mail for a known e-mail
//   POST /updateInviter   userID, invitationID                 -> records the user's inviter
//   POST /updateUser      userID, fullName, email, invitationID -> updates name and e-mail, records the inviter
//   GET  /userCredits     userID                               -> {credits}
//   POST /storeCredits    userID, credits                      -> stores the user's credit balance
//   POST /redeemCard      userID, cardID                       -> {credits} of the card, used up; err -1 user unknown, -2 card unknown, -3 card used
//   GET  /products                                             -> {products: {productID: credits}}
//   GET  /languages       userID                               -> {languages: [{languageName, languageCode}]}
//   GET  /games           userID, language, gameID, latitude, longitude, radius (meters)
//                         -> {games: [...]}: the game gameID alone, or the games in the language within radius of the place, nearest first
//   GET  /adLine          userID, language, latitude, longitude, radius -> {bannerUrl, formUrl} of the nearest ad line; err 1 none
//   POST /rateGame        userID, gameID, rating (0-5), comment, language
//   POST /gameStarted     gameID                               -> counts a play
//   POST /purchaseGame    gameID, userID, price                -> records the purchase; err 5 price differs
//   GET  /contentSize     userID, gameID, lang                 -> {size} of the game's zip; err 6 not bought nor created by the user
//   GET  /content         userID, gameID, lang                 -> the zip of content/<gameID>/ (403 unless bought or created by the user)
//   GET  /images/<file>, /ads/<file>                           -> files of images/ and ads/
//   GET  /online/<gameID>/<file>                               -> files of content/<gameID>/ of an online (not downloadable) game
// Other error codes: 3 a value missing or wrong, 4 unknown user or game.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {

	private static final double EARTH_RADIUS_METERS = 6371008.8;
	private static final long ZIP_ENTRY_TIME = 1420070400000L;

	private final BackendData data;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String baseUrl;
	private final Gson gson = new Gson();

	private final Map<String, String> inviters = new HashMap<>();
	private final Set<String> purchases = new HashSet<>();
	private final Map<String, Integer> ratings = new HashMap<>();
	private final Map<String, String> comments = new HashMap<>();
	private final Map<String, Integer> starts = new HashMap<>();
	private final Map<String, String> usedCards = new HashMap<>();
	private final Set<String> resetRequests = new HashSet<>();
	private int lastUserNumber = 0;

	private BackendServer(int port, File dataDir) throws IOException {
		data = new BackendData(dataDir);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/**
	 * Loads the data folder and serves it on the loopback port (0 picks a free one).
	 */
	public static BackendServer start(int port, File dataDir) throws IOException {
		BackendServer backend = new BackendServer(port, dataDir);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/backend");
		BackendServer backend = start(port, dataDir);
		System.out.println("Backend stand-in at " + backend.baseUrl() + " serving " + dataDir.getAbsolutePath());
	}

	//---------------------------------------------------------------------------------------------
	// What tests may look at
	//---------------------------------------------------------------------------------------------
	public String baseUrl() {
		return baseUrl;
	}

	public synchronized String userIDOf(String email) {
		BackendData.User user = userByEmail(email);
		return user == null ? null : user.userID;
	}

	/**
	 * The user's stored credit balance, -1 for an unknown user.
	 */
	public synchronized int creditsOf(String userID) {
		BackendData.User user = data.users.get(userID);
		return user == null ? -1 : user.credits;
	}

	public synchronized String inviterOf(String userID) {
		return inviters.get(userID);
	}

	public synchronized boolean hasPurchased(String userID, String gameID) {
		return purchases.contains(userID + "/" + gameID);
	}

	public synchronized Integer ratingOf(String gameID, String userID) {
		return ratings.get(gameID + "/" + userID);
	}

	public synchronized int startsOf(String gameID) {
		return starts.getOrDefault(gameID, 0);
	}

	public synchronized boolean isCardUsed(String cardID) {
		return usedCards.containsKey(cardID);
	}

	public synchronized boolean resetRequested(String email) {
		return email != null && resetRequests.contains(email.toLowerCase());
	}

	//---------------------------------------------------------------------------------------------
	// Requests
	//---------------------------------------------------------------------------------------------
	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(method) && path.startsWith("/images/")) {
				sendFile(exchange, new File(data.dir, "images"), path.substring("/images/".length()));
			} else if ("GET".equals(method) && path.startsWith("/ads/")) {
				sendFile(exchange, new File(data.dir, "ads"), path.substring("/ads/".length()));
			} else if ("GET".equals(method) && path.startsWith("/online/")) {
				sendOnlineFile(exchange, path.substring("/online/".length()));
			} else if ("GET".equals(method) && "/content".equals(path)) {
				sendContent(exchange, params(exchange));
			} else {
				JsonObject answer = answer(method + " " + path, params(exchange));
				if (answer == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private JsonObject answer(String request, Map<String, String> p) throws IOException {
		switch (request) {
			case "POST /login":
				return login(p.get("email"), p.get("password"));
			case "POST /signup":
				return signup(p.get("fullName"), p.get("email"), p.get("password"));
			case "POST /facebookLogin":
				return facebookLogin(p.get("name"), p.get("email"), p.get("fbID"));
			case "POST /forgotPassword":
				return forgotPassword(p.get("email"));
			case "POST /updateInviter":
				return updateUser(p.get("userID"), null, null, p.get("invitationID"));
			case "POST /updateUser":
				return updateUser(p.get("userID"), p.get("fullName"), p.get("email"), p.get("invitationID"));
			case "GET /userCredits":
				return userCredits(p.get("userID"));
			case "POST /storeCredits":
				return storeCredits(p.get("userID"), toNumber(p.get("credits")));
			case "POST /redeemCard":
				return redeemCard(p.get("userID"), p.get("cardID"));
			case "GET /products":
				return products();
			case "GET /languages":
				return languages();
			case "GET /games":
				return games(p.get("userID"), p.get("language"), p.get("gameID"), place(p), toNumber(p.get("radius")));
			case "GET /adLine":
				return adLine(p.get("language"), place(p), toNumber(p.get("radius")));
			case "POST /rateGame":
				return rateGame(p.get("userID"), p.get("gameID"), toNumber(p.get("rating")), p.get("comment"));
			case "POST /gameStarted":
				return gameStarted(p.get("gameID"));
			case "POST /purchaseGame":
				return purchaseGame(p.get("gameID"), p.get("userID"), toNumber(p.get("price")));
			case "GET /contentSize":
				byte[] zip = zipFor(p.get("userID"), p.get("gameID"), p.get("lang"));
				if (zip == null) {
					return err(6);
				}
				JsonObject result = err(0);
				result.addProperty("size", zip.length);
				return result;
			default:
				return null;
		}
	}

	//---------------------------------------------------------------------------------------------
	// Users
	//---------------------------------------------------------------------------------------------
	private synchronized JsonObject login(String email, String password) {
		BackendData.User user = userByEmail(email);
		if (user == null || user.password == null || !user.password.equals(password)) {
			return err(1);
		}
		return userJson(user);
	}

	private synchronized JsonObject signup(String fullName, String email, String password) {
		if (fullName == null || email == null || password == null) {
			return err(3);
		}
		if (userByEmail(email) != null) {
			return err(2);
		}
		BackendData.User user = newUser(fullName, email);
		user.password = password;
		return userJson(user);
	}

	private synchronized JsonObject facebookLogin(String name, String email, String fbID) {
		if (fbID == null) {
			return err(3);
		}
		BackendData.User user = null;
		for (BackendData.User candidate : data.users.values()) {
			if (fbID.equals(candidate.fbID)) {
				user = candidate;
			}
		}
		if (user == null) {
			user = userByEmail(email);
			if (user == null) {
				user = newUser(name, email);
			}
			if (user.fbID == null || user.fbID.isEmpty()) {
				user.fbID = fbID;
			}
		}
		return userJson(user);
	}

	private synchronized JsonObject forgotPassword(String email) {
		BackendData.User user = userByEmail(email);
		if (user == null) {
			return err(4);
		}
		resetRequests.add(user.email.toLowerCase());
		return err(0);
	}

	/**
	 * Changes only what is given; an e-mail of another user is refused.
	 */
	private synchronized JsonObject updateUser(String userID, String fullName, String email, String invitationID) {
		BackendData.User user = data.users.get(userID);
		if (user == null) {
			return err(4);
		}
		BackendData.User owner = userByEmail(email);
		if (owner != null && owner != user) {
			return err(2);
		}
		if (fullName != null) {
			user.realName = fullName;
		}
		if (email != null) {
			user.email = email;
		}
		if (invitationID != null) {
			inviters.put(userID, invitationID);
		}
		return err(0);
	}

	private synchronized JsonObject userCredits(String userID) {
		BackendData.User user = data.users.get(userID);
		if (user == null) {
			return err(4);
		}
		JsonObject result = err(0);
		result.addProperty("credits", user.credits);
		return result;
	}

	private synchronized JsonObject storeCredits(String userID, Double credits) {
		BackendData.User user = data.users.get(userID);
		if (user == null) {
			return err(4);
		}
		if (credits == null || credits < 0) {
			return err(3);
		}
		user.credits = credits.intValue();
		return err(0);
	}

	private synchronized JsonObject redeemCard(String userID, String cardID) {
		if (userID == null || !data.users.containsKey(userID)) {
			return err(-1);
		}
		if (cardID == null || !data.cards.containsKey(cardID)) {
			return err(-2);
		}
		if (usedCards.containsKey(cardID)) {
			return err(-3);
		}
		usedCards.put(cardID, userID);
		JsonObject result = err(0);
		result.addProperty("credits", data.cards.get(cardID));
		return result;
	}

	private BackendData.User userByEmail(String email) {
		if (email != null) {
			for (BackendData.User user : data.users.values()) {
				if (email.equalsIgnoreCase(user.email)) {
					return user;
				}
			}
		}
		return null;
	}

	private BackendData.User newUser(String realName, String email) {
		BackendData.User user = new BackendData.User();
		do {
			user.userID = "u-" + (++lastUserNumber);
		} while (data.users.containsKey(user.userID));
		user.realName = realName;
		user.email = email;
		data.users.put(user.userID, user);
		return user;
	}

	private static JsonObject userJson(BackendData.User user) {
		JsonObject result = err(0);
		result.addProperty("userID", user.userID);
		result.addProperty("realName", user.realName == null ? "" : user.realName);
		result.addProperty("email", user.email == null ? "" : user.email);
		result.addProperty("fbID", user.fbID == null ? "" : user.fbID);
		return result;
	}

	//---------------------------------------------------------------------------------------------
	// Lists
	//---------------------------------------------------------------------------------------------
	private JsonObject products() {
		JsonObject result = err(0);
		result.add("products", gson.toJsonTree(data.products));
		return result;
	}

	private JsonObject languages() {
		JsonObject result = err(0);
		result.add("languages", data.languages.deepCopy());
		return result;
	}

	private synchronized JsonObject games(String userID, String language, String gameID, BackendData.Place here, Double radius) {
		List<BackendData.Game> found = new ArrayList<>();
		if (gameID != null) {
			if (data.games.containsKey(gameID)) {
				found.add(data.games.get(gameID));
			}
		} else {
			for (BackendData.Game game : data.games.values()) {
				boolean inLanguage = language == null || language.equalsIgnoreCase(game.lang);
				boolean inReach = here == null || radius == null || distance(here, game.location) <= radius;
				if (inLanguage && inReach) {
					found.add(game);
				}
			}
			if (here != null) {
				found.sort(Comparator.comparingDouble(game -> distance(here, game.location)));
			}
		}
		JsonArray games = new JsonArray();
		for (BackendData.Game game : found) {
			games.add(gameJson(game, userID, here));
		}
		JsonObject result = err(0);
		result.add("games", games);
		return result;
	}

	/**
	 * The game in the app's shape: image and online URLs on this server, plays counted here, the
	 * rating averaged with the stored ones, the distance in meters and purchased for the user.
	 */
	private JsonObject gameJson(BackendData.Game game, String userID, BackendData.Place here) {
		JsonObject result = gson.toJsonTree(game).getAsJsonObject();
		result.remove("listImage");
		result.remove("detailImage");
		result.addProperty("listImageUrl", baseUrl + "images/" + game.listImage);
		result.addProperty("detailImageUrl", baseUrl + "images/" + game.detailImage);
		if (!game.downloadable) {
			result.addProperty("gameURL", baseUrl + "online/" + game.gameID);
		}
		int votes = 1;
		int sum = game.rating;
		for (Map.Entry<String, Integer> rating : ratings.entrySet()) {
			if (rating.getKey().startsWith(game.gameID + "/")) {
				votes++;
				sum += rating.getValue();
			}
		}
		result.addProperty("rating", Math.round((float) sum / votes));
		result.addProperty("playedTime", game.playedTime + starts.getOrDefault(game.gameID, 0));
		result.addProperty("distance", here == null ? 0 : Math.round(distance(here, game.location)));
		result.addProperty("purchased", userID != null && purchases.contains(userID + "/" + game.gameID));
		return result;
	}

	/**
	 * The nearest ad line of the language whose own radius, and the asked radius, reach the place.
	 */
	private JsonObject adLine(String language, BackendData.Place here, Double radius) {
		BackendData.AdLine nearest = null;
		if (language != null && here != null) {
			for (BackendData.AdLine ad : data.ads) {
				double meters = distance(here, ad.location);
				boolean inReach = meters <= ad.radius && (radius == null || meters <= radius);
				if (language.equalsIgnoreCase(ad.language) && inReach
						&& (nearest == null || meters < distance(here, nearest.location))) {
					nearest = ad;
				}
			}
		}
		if (nearest == null) {
			return err(1);
		}
		JsonObject result = err(0);
		result.addProperty("bannerUrl", baseUrl + "ads/" + nearest.banner);
		result.addProperty("formUrl", baseUrl + "ads/" + nearest.form);
		return result;
	}

	//---------------------------------------------------------------------------------------------
	// Games
	//---------------------------------------------------------------------------------------------
	private synchronized JsonObject rateGame(String userID, String gameID, Double rating, String comment) {
		if (gameID == null || !data.games.containsKey(gameID)) {
			return err(4);
		}
		if (rating == null || rating < 0 || rating > 5) {
			return err(3);
		}
		ratings.put(gameID + "/" + userID, rating.intValue());
		comments.put(gameID + "/" + userID, comment);
		return err(0);
	}

	private synchronized JsonObject gameStarted(String gameID) {
		if (gameID == null || !data.games.containsKey(gameID)) {
			return err(4);
		}
		starts.merge(gameID, 1, Integer::sum);
		return err(0);
	}

	private synchronized JsonObject purchaseGame(String gameID, String userID, Double price) {
		BackendData.Game game = gameID == null ? null : data.games.get(gameID);
		if (game == null || userID == null || !data.users.containsKey(userID)) {
			return err(4);
		}
		if (price == null || price != game.price) {
			return err(5);
		}
		purchases.add(userID + "/" + gameID);
		return err(0);
	}

	/**
	 * The zip of a downloadable game's content folder, for a user who bought or created it; null
	 * otherwise.
	 */
	private byte[] zipFor(String userID, String gameID, String lang) throws IOException {
		synchronized (this) {
			BackendData.Game game = gameID == null ? null : data.games.get(gameID);
			if (game == null || userID == null || !game.downloadable
					|| (lang != null && !lang.equalsIgnoreCase(game.lang))
					|| !(purchases.contains(userID + "/" + gameID) || userID.equals(game.creatorID))) {
				return null;
			}
		}
		File folder = new File(new File(data.dir, "content"), gameID);
		if (!folder.isDirectory()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + file.getName());
				entry.setTime(ZIP_ENTRY_TIME);
				zip.putNextEntry(entry);
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	private void sendContent(HttpExchange exchange, Map<String, String> p) throws IOException {
		byte[] zip = zipFor(p.get("userID"), p.get("gameID"), p.get("lang"));
		if (zip == null) {
			send(exchange, 403, "text/plain", "not bought".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/zip", zip);
		}
	}

	/**
	 * path is "<gameID>/<file>"; only online games' folders are served this way.
	 */
	private void sendOnlineFile(HttpExchange exchange, String path) throws IOException {
		int slash = path.indexOf('/');
		BackendData.Game game = slash < 0 ? null : data.games.get(path.substring(0, slash));
		if (game == null || game.downloadable) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			sendFile(exchange, new File(new File(data.dir, "content"), game.gameID), path.substring(slash + 1));
		}
	}

	//---------------------------------------------------------------------------------------------
	// HTTP
	//---------------------------------------------------------------------------------------------
	/**
	 * Query and form parameters; empty values are left out.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> result = new HashMap<>();
		addParams(result, exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			try (InputStream body = exchange.getRequestBody()) {
				addParams(result, new String(body.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static void addParams(Map<String, String> params, String encoded) {
		if (encoded == null) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && equals < pair.length() - 1) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static BackendData.Place place(Map<String, String> p) {
		Double latitude = toNumber(p.get("latitude"));
		Double longitude = toNumber(p.get("longitude"));
		if (latitude == null || longitude == null) {
			return null;
		}
		BackendData.Place place = new BackendData.Place();
		place.latitude = latitude;
		place.longitude = longitude;
		return place;
	}

	private static Double toNumber(String value) {
		try {
			return value == null ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Great-circle distance in meters (haversine formula).
	 */
	private static double distance(BackendData.Place from, BackendData.Place to) {
		double latitude1 = Math.toRadians(from.latitude);
		double latitude2 = Math.toRadians(to.latitude);
		double sinLatitude = Math.sin((latitude2 - latitude1) / 2);
		double sinLongitude = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
		double a = sinLatitude * sinLatitude + Math.cos(latitude1) * Math.cos(latitude2) * sinLongitude * sinLongitude;
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static void sendFile(HttpExchange exchange, File folder, String name) throws IOException {
		File file = new File(folder, name);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".json") ? "application/json; charset=utf-8"
				: name.endsWith(".wav") ? "audio/wav"
				: "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonObject err(int code) {
		JsonObject result = new JsonObject();
		result.addProperty("err", code);
		return result;
	}
}
