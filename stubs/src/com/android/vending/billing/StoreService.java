// Stand-in for the Play Store's in-app billing service: answers unpaid. It describes the products of its
// own catalogue, refuses every buy with "billing unavailable", owns no purchases and so consumes none.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ignores the API version and the package name, by which the Play Store picks the app whose
 * products it lists, and describes only its two fixed CHF products; getBuyIntent never carries a
 * BUY_INTENT, so no purchase flow can start.
 */
public class StoreService extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final String TYPE_IN_APP = "inapp";

	/** Product id to its details: title, description, price, price in micros, currency. */
	private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
	static {
		CATALOGUE.put("credits_10", new String[] { "10 Credits (Game credits)", "10 credits to spend on games", "CHF 1.00", "1000000", "CHF" });
		CATALOGUE.put("credits_50", new String[] { "50 Credits (Game credits)", "50 credits to spend on games", "CHF 4.00", "4000000", "CHF" });
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null) {
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}

		ArrayList<String> details = new ArrayList<>();
		if (TYPE_IN_APP.equals(type)) {
			for (String id : ids) {
				String[] product = CATALOGUE.get(id);
				if (product != null)
					details.add(toJson(id, product));
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static String toJson(String id, String[] product) {
		try {
			JSONObject json = new JSONObject();
			json.put("productId", id);
			json.put("title", product[0]);
			json.put("type", TYPE_IN_APP);
			json.put("price_currency_code", product[4]);
			json.put("description", product[1]);
			json.put("price", product[2]);
			json.put("price_amount_micros", Long.parseLong(product[3]));
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
