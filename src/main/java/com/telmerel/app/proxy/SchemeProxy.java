package com.telmerel.app.proxy;

import android.location.Location;
import android.net.Uri;

import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchemeProxy {

    //
    // Constants
    //

    public static final String SCHEME = "telmerel";

    public static final String HOST_PLAY_SOUND = "PlaySound";
    public static final String HOST_STOP_SOUND = "StopSound";

    public static final String HOST_SHOW_NOTES = "ShowNotes";
    public static final String HOST_SHOW_INVENTORY = "ShowInventory";

    public static final String HOST_MAXIMIZE_VIEW = "MaximizeView";
    public static final String HOST_MINIMIZE_VIEW = "MinimizeView";
    public static final String HOST_TOGGLEMINIMIZE_VIEW = "ToggleMinimizeView";

    public static final String HOST_TOGGLE_PREVIOUSSLIDES = "TogglePreviousSlides";
    public static final String HOST_START_QRREADER = "StartQRReader";
    public static final String HOST_START_SELFIE = "StartSelfie";
    public static final String HOST_NEXT_SLIDE = "SetNextSlideToConquer";
    public static final String HOST_SHOW_INVENTORYITEM = "ShowInventoryItem";
    public static final String HOST_ADD_INVENTORY_ITEM = "AddInventoryItem";

    public static final String HOST_CLOSE_GAME = "CloseGame";
    public static final String HOST_GAME_DETAIL = "getGameDetail";
    public static final String HOST_START_FIRST_SLIDE = "startFirstSlide";
    public static final String HOST_BUY_CHEAT = "BuyCheat";
    public static final String HOST_GAME_FINISHED = "GameFinished";

    public static final String HOST_INVITATION = "invitation";
    public static final String HOST_CREDIT_CARD = "CreditCard";
    public static final String HOST_RATE_GAME = "rateGame";

    public static final String PARAM_LANGUAGE = "language";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_RATING = "rating";
    public static final String PARAM_CARD_ID = "cardID";
    public static final String PARAM_INVENTORY_ITEM = "InventoryItem";
    public static final String PARAM_INVITATION_ID = "invitationID";
    public static final String PARAM_QR_CODE = "qrCode";
    public static final String PARAM_GAME_ID = "gameID";

    //
    // Fields
    //

    private static final Pattern rxGeocode = Pattern.compile("geo:([-\\d\\.]*),([-\\d\\.]*),(\\d*)");

    //
    // Public Methods
    //

    /**
     * Checks if the given <code>data</code> is a geocode url (geo:347947389,2744878,0).
     * @param data the check data source.
     * @return
     * true, if the given <code>data</code> contains a geocode url.
     * <br>false, otherwise.
     */
    public static boolean isGeocode(final String data) {
        // find searches anywhere in data, so text before or after the geo: part still counts. A
        // null data throws NullPointerException from Pattern.matcher.
        return rxGeocode.matcher(data).find();
    }

    /**
     * Checks if the given <code>url</code> if a valid url.
     * @param url the url.
     * @return
     * true, if the given <code>url</code> is a valid url.
     * <br>false, otherwise.
     */
    public static boolean isValid(final String url) {

        // try to locate scheme and host
        String schemeUrl = null;
        // Geocode data is accepted before any scheme check, since it never carries the telmerel
        // scheme. isGeocode runs first, so a null url throws here instead of returning false.
        if (isGeocode(url)) {
            return true;
        } else if (isExternalUrl(url)) {
            // An http or https url without "q?" converts to null, which isValidUrl then rejects.
            schemeUrl = parseExternalUrl(url);
        } else {
            schemeUrl = url;
        }
        if (!isValidUrl(schemeUrl)) {
            return false;
        } else {
            final Uri uri = Uri.parse(schemeUrl);

            // Every public static field whose name starts with HOST counts as a known host, so a
            // new HOST_ constant is accepted here with no further change. getFields only sees
            // public fields, so such a constant must stay public.
            for (final Field f : SchemeProxy.class.getFields()) {
                if (f.getName().startsWith("HOST")) {
                    try {
                        // get(null) reads the static value. A HOST field that is not a String
                        // would throw ClassCastException, which the catch swallows.
                        final String value = (String) f.get(null);
                        if (value.toLowerCase().equals(uri.getHost().toLowerCase())) {
                            return true;
                        }
                    } catch (final Throwable t) {
                        // swallow
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks if the given <code>url</code> is a telmerel://-scheme url.
     * @param url the url.
     * @return
     * true, if the given <code>url</code> is a scheme url.
     * <br>false, otherwise.
     */
    public static boolean isValidUrl(final String url) {
        if (url == null) {
            return false;
        } else {
            final Uri uri = Uri.parse(url);
            // The scheme must equal "telmerel" exactly. A differently cased scheme fails here, and
            // so do http(s) urls, which only isValid converts.
            return SCHEME.equals(uri.getScheme());
        }
    }

    /**
     * Checks if the given <code>url</code> if an external https?-scheme url.
     * @param url the url.
     * @return
     * true, if the given <code>url</code> is an external https?-scheme url.
     * <br>false, otherwise.
     */
    public static boolean isExternalUrl(final String url) {
        if (url == null) {
            return false;
        } else {
            final Uri uri = Uri.parse(url);
            return  "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        }
    }

    /**
     * Converts a https://.../q?... url to a telmerel://... url. It must be checked before that the given
     * url has the correct structure.
     * @param url the url.
     * @return
     * a parsed url or null.
     */
    public static String parseExternalUrl(final String url) {
        // Only the first "q?" counts. One at index 0 is refused because no host can precede it,
        // and the -1 that indexOf returns when it is absent is also below 1.
        if (url == null || url.indexOf("q?") < 1) {
            return null;
        } else {
            return SCHEME + "://"
                    + url.substring(url.indexOf("q?")+2);
        }
    }

    /**
     * Checks if the given <code>url</code> is the stop sound scheme url (telmerel://StopSound).
     * @param url the url.
     * @return true, if the given <code>url</code> is the stop sound scheme url.
     */
    public static boolean isStopSound(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_STOP_SOUND.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the maximize view scheme url (telmerel://MaximizeView).
     * @param url the url.
     * @return true, if the given <code>url</code> is the maximize view scheme url.
     */
    public static boolean isMaximizeView(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_MAXIMIZE_VIEW.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the show notes scheme url (telmerel://ShowNotes).
     * @param url the url.
     * @return true, if the given <code>url</code> is the show notes scheme url.
     */
    public static boolean isShowNotes(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_SHOW_NOTES.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the show inventory scheme url (telmerel://ShowInventory).
     * @param url the url.
     * @return true, if the given <code>url</code> is the show inventory scheme url.
     */
    public static boolean isShowInventory(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_SHOW_INVENTORY.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the start qr reader scheme url (telmerel://StartQRReader).
     * @param url the url.
     * @return true, if the given <code>url</code> is the activate qr code reader scheme url.
     */
    public static boolean isStartQRReader(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_START_QRREADER.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the toggle previous slides scheme url (telmerel://TogglePreviousSlides).
     * @param url the url.
     * @return true, if the given <code>url</code> is the toggle previous slides scheme url.
     */
    public static boolean isTogglePreviousSlides(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_TOGGLE_PREVIOUSSLIDES.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the start selfie scheme url (telmerel://StartSelfie).
     * @param url the url.
     * @return true, if the given <code>url</code> is the activate selfie reader scheme url.
     */
    public static boolean isStartSelfie(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_START_SELFIE.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the toggle minimize view scheme url (telmerel://ToggleMinimizeView).
     * @param url the url.
     * @return true, if the given <code>url</code> is the toggle minimize view scheme url.
     */
    public static boolean isToggleMinimizeView(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_TOGGLEMINIMIZE_VIEW.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the minimize view scheme url (telmerel://MinimizeView).
     * @param url the url.
     * @return true, if the given <code>url</code> is the minimize view scheme url.
     */
    public static boolean isMinimizeView(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_MINIMIZE_VIEW.equals(uri.getHost());
    }



    /**
     * Checks if the given <code>url</code> is the close game scheme url (telmerel://CloseGame).
     * @param url the url.
     * @return true, if the given <code>url</code> is the close game scheme url.
     */
    public static boolean isCloseGame(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_CLOSE_GAME.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the buy cheat scheme url (telmerel://BuyCheat).
     * @param url the url.
     * @return true, if the given <code>url</code> is the buy cheat scheme url.
     */
    public static boolean isBuyCheat(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_BUY_CHEAT.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the play sound scheme url (telmerel://PlaySound).
     * @param url the url.
     * @return true, if the given <code>url</code> is the play sound scheme url.
     */
    public static boolean isPlaySound(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_PLAY_SOUND.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the game detail scheme url (telmerel://getGameDetail?gameID=xxx).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid game detail scheme url.
     */
    public static boolean isGameDetail(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            return HOST_GAME_DETAIL.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_GAME_ID));
        } else {
            return false;
        }
    }

    /**
     * Checks if the given <code>url</code> is the start first slide scheme url (telmerel://startFirstSlide?gameID=xxx).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid start first slide scheme url.
     */
    public static boolean isStartFirstSlide(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            return HOST_START_FIRST_SLIDE.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_GAME_ID));
        } else {
            return false;
        }
    }

    /**
     * Checks if the given <code>url</code> is the next slide scheme url (telmerel://SetNextSlideToConquer?qrCode=yyy&gameID=xxx).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid next slide scheme url.
     */
    public static boolean isNextSlide(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            // Only qrCode is required; gameID may be missing.
            return HOST_NEXT_SLIDE.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_QR_CODE));
        } else {
            return false;
        }
    }


    /**
     * Checks if the given <code>url</code> is the show the inventory item scheme url (telmerel://ShowInventoryItem?InventoryItem=yyy&gameID=xxx).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid show the inventory item scheme url.
     */
    public static boolean isShowInventoryItem(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            return HOST_SHOW_INVENTORYITEM.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_INVENTORY_ITEM));
        } else {
            return false;
        }
    }

    /**
     * Checks if the given <code>url</code> is the add inventory item scheme url (telmerel://AddInventoryItem?InventoryItem=yyy&gameID=xxx).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid add inventory item scheme url.
     */
    public static boolean isAddInventoryItem(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            return HOST_ADD_INVENTORY_ITEM.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_INVENTORY_ITEM));
        } else {
            return false;
        }
    }

    /**
     * Checks if the given <code>url</code> is the credit card scheme url (telmerel://CreditCard?cardID=yyy).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid credit card scheme url.
     */
    public static boolean isCreditCard(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            return HOST_CREDIT_CARD.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_CARD_ID));
        } else {
            return false;
        }
    }

    /**
     * Checks if the given <code>url</code> is the rate game scheme url (telmerel://rateGame?rating=yyy&comment=yyy&language=yyy).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid rate game scheme url.
     */
    public static boolean isRateGame(final String url) {
        if (isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            // All three parameters must be present and non-empty, so a rating without a comment is
            // rejected.
            return HOST_RATE_GAME.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_RATING)) && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_COMMENT)) && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_LANGUAGE));
        } else {
            return false;
        }
    }

    /**
     * Checks if the given <code>url</code> is the game finished scheme url (telmerel://GameFinished)
     * @param url the url.
     * @return true, if the given <code>url</code> is the game finished scheme url.
     */
    public static boolean isGameFinished(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        return HOST_GAME_FINISHED.equals(uri.getHost());
    }

    /**
     * Checks if the given <code>url</code> is the invitation scheme url (telmerel://invitation?invitationID=xxx).
     * @param url the url.
     * @return true, if the given <code>url</code> is a valid invitation scheme url.
     */
    public static boolean isInvitation(final String url) {
        // This uses isValid, so geocode and http(s) urls also pass this gate. The host check below
        // runs on the converted telmerel form of an http(s) url.
        if (isValid(url)) {
            final Uri uri = Uri.parse(isExternalUrl(url) ? parseExternalUrl(url) : url);
            return HOST_INVITATION.equals(uri.getHost())
                    && !Strings.isNullOrEmpty(uri.getQueryParameter(PARAM_INVITATION_ID));
        } else {
            return false;
        }
    }

    /**
     * Factory method to create the next slide scheme url.
     * @param gameID the game id
     * @param qrCode the qr code
     * @return the next slide uri.
     */
    public static Uri getNextSlideUri(final String gameID, final String qrCode) {
        final Uri.Builder builder = Uri.parse(SCHEME + "://" + HOST_NEXT_SLIDE).buildUpon();
        if (!Strings.isNullOrEmpty(gameID)) {
            builder.appendQueryParameter(PARAM_GAME_ID, gameID);
        }

        // A next-slide url is only built with a qrCode, matching isNextSlide, which requires
        // qrCode but not gameID.
        if (Strings.isNullOrEmpty(qrCode)) {
            return null;
        } else {
            builder.appendQueryParameter(PARAM_QR_CODE, qrCode);
            return builder.build();
        }
    }

    /**
     * Factory method to create the game detail scheme url.
     * @param gameID the game id
     * @return the game detail uri.
     */
    public static Uri getGameDetailUri(final String gameID) {
        final Uri.Builder builder = Uri.parse(SCHEME + "://" + HOST_GAME_DETAIL).buildUpon();
        // gameID is appended without an empty check, so an empty id builds a url that isGameDetail
        // rejects.
        builder.appendQueryParameter(PARAM_GAME_ID, gameID);
        return builder.build();
    }


    /**
     * Extracts the geo location if presend in the data.
     * @param data the data.
     * @return a location in case of a recognized geo location, otherwise null.
     */
    public static Location getGeoLocation(final String data) {
        Location result = null;
        final Matcher matcher = rxGeocode.matcher(data);
        if (matcher.find()) {
            // The cast selects the Location(String provider) constructor; without it the call
            // would be ambiguous with the Location(Location) copy constructor.
            result = new Location((String) null);
            try {
                result.setLatitude(Double.parseDouble(matcher.group(1)));
                result.setLongitude(Double.parseDouble(matcher.group(2)));
                // Altitude allows digits only, with no sign or fraction. Each group may also be
                // empty, as in "geo:,,", which still matches but is no number, so null is returned.
                // Example: "geo:48.2,16.37,0" gives latitude 48.2, longitude 16.37 and altitude 0.
                result.setAltitude(Float.parseFloat(matcher.group(3)));
            } catch (final NumberFormatException e) {
                return null;
            }
            // The provider is "gps" whichever source the text came from.
            result.setProvider("gps");
        }

        return result;
    }

    /**
     * Extracts the gameID parameter from the <code>url</code>.
     * @param url the url.
     * @return a gameID parameter or null if not present.
     */
    public static String getParamGameID(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        // The getParam methods, but for getParamInvitationId, read the url as given, so an http(s)
        // url returns null here even when isValid accepts it. When a name repeats,
        // getQueryParameter returns the first decoded value.
        return Uri.parse(url).getQueryParameter(PARAM_GAME_ID);
    }

    /**
     * Extracts the qrCode parameter from the <code>url</code>.
     * @param url the url.
     * @return a qrCode parameter or null if not present.
     */
    public static String getParamQrCode(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(PARAM_QR_CODE);
    }

    /**
     * Extracts the cardID parameter from the <code>url</code>.
     * @param url the url.
     * @return a cardID parameter or null if not present.
     */
    public static String getParamCardID(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(PARAM_CARD_ID);
    }

    /**
     * Extracts the InventoryItem parameter from the url.
     *
     * @param url the url.
     * @return an InventoryItem parameter or null if not present.
     */
    public static String getParamInventoryItem(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(PARAM_INVENTORY_ITEM);
    }

    /**
     * Extracts the rating parameter from the <code>url</code>.
     *
     * @param url the url.
     * @return a rating parameter or null if not present.
     */
    public static String getParamRating(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(PARAM_RATING);
    }

    /**
     * Extracts the comment parameter from the <code>url</code>.
     *
     * @param url the url.
     * @return a comment parameter or null if not present.
     */
    public static String getParamComment(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(PARAM_COMMENT);
    }

    /**
     * Extracts the language parameter from the <code>url</code>.
     *
     * @param url the url.
     * @return a language parameter or null if not present.
     */
    public static String getParamLanguage(final String url) {
        if (!isValidUrl(url)) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(PARAM_LANGUAGE);
    }

    /**
     * Extracts the invitationID parameter from the <code>url</code>.
     *
     * @param url the url.
     * @return a invitationID parameter or null if not present.
     */
    public static String getParamInvitationId(final String url) {
        final String schemeUrl = isExternalUrl(url) ? parseExternalUrl(url) : url;
        if (!isValidUrl(schemeUrl)) {
            return null;
        }
        return Uri.parse(schemeUrl).getQueryParameter(PARAM_INVITATION_ID);
    }

}
