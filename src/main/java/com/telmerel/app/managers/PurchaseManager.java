/*
 * Wraps Google Play's in-app billing service (IInAppBillingService, API version 3) for one
 * Activity: start binds to the service, the inner Connection stores the binder in mService once
 * the system connects, and stop unbinds. Product details, owned purchases, buy intents and
 * consumption all go through mService and unpack its reply Bundles, where RESPONSE_CODE must equal
 * 0 before the other keys are read. A purchase is launched with startIntentSenderForResult and
 * completes when the Activity forwards its result to handleResult. Gson maps reply JSON onto the
 * public nested classes, whose field names must match the JSON keys.
 */
package com.telmerel.app.managers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.ArrayList;

public class PurchaseManager
{
  private final Activity context;
  /**
   * Null until onServiceConnected runs after start(), and null again after a disconnect; every
   * billing call dereferences it, so calls made before then throw a NullPointerException, which
   * purchaseProduct, setConsumable and getPurchases catch and print.
   */
  private IInAppBillingService mService;
  private final ServiceConnection mServiceConn;

  public PurchaseManager(Activity context)
  {
    this.context = context;
    mServiceConn = new Connection();
  }

  public void start()
  {
    // setPackage makes the intent explicit, as bindService requires on current Android;
    // BIND_AUTO_CREATE starts the service if it is not running.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
  }

  public void stop()
  {
    // Must follow a matching start(), because unbinding a connection that was never bound throws
    // IllegalArgumentException.
    context.unbindService(mServiceConn);
  }

  public void purchaseProduct(String productId, boolean consumable)
  {
    try
    {
      // The payload travels with the purchase and comes back in PurchaseDetail.developerPayload,
      // so the consumable flag is still available when the purchase is accepted.
      DeveloperPayload devPayload = new DeveloperPayload();
      devPayload.consumable = consumable;

      Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), productId, TYPE_IN_APP, devPayload.toJson());
      // A missing code reads as -1, which is not OK, so the buy flow is skipped without notice;
      // any other non-zero code, such as 7 for an item already owned, is skipped the same way.
      int response = buyIntentBundle.getInt(RESPONSE_CODE, -1);
      if (response == BILLING_RESPONSE_RESULT_OK)
      {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
        // The outcome arrives in the Activity's onActivityResult under REQUEST_CODE and must be
        // passed to handleResult; the three zeros mean no extra intent flags.
        context.startIntentSenderForResult(pendingIntent.getIntentSender(), PurchaseManager.REQUEST_CODE, new Intent(), 0, 0, 0);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public int setConsumable(PurchaseDetail purchase)
  {
    // Stays -1 when the call throws; otherwise it holds the service's response code, 0 on success.
    int result = -1;

    try
    {
      result = mService.consumePurchase(3, purchase.packageName, purchase.purchaseToken);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return result;
  }

  public ArrayList<ProductDetail> getProducts(String... productIds)
  {
    Bundle query = new Bundle();
    // Guava copies the varargs into the ITEM_ID_LIST the service reads; a call with no ids sends
    // an empty list.
    query.putStringArrayList(ITEM_ID_LIST, Lists.newArrayList(productIds));
    ArrayList<ProductDetail> result = new ArrayList<>();

    try
    {
      Bundle products = mService.getSkuDetails(3, context.getPackageName(), TYPE_IN_APP, query);
      int response = products.getInt(PurchaseManager.RESPONSE_CODE, -1);
      if (response == BILLING_RESPONSE_RESULT_OK)
      {
        ArrayList<String> detailsList = products.getStringArrayList(PurchaseManager.DETAILS_LIST);
        // Each entry is one product's JSON, parsed into ProductDetail; a non-OK response leaves
        // the returned list empty.
        for (String detail : detailsList)
          result.add(new Gson().fromJson(detail, ProductDetail.class));
      }
    }
    catch (RemoteException ex)
    {
      ex.printStackTrace();
    }

    return result;
  }

  public ArrayList<PurchaseDetail> getPurchases()
  {
    ArrayList<PurchaseDetail> result = new ArrayList<>();

    try
    {
      Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), TYPE_IN_APP, null);
      int response = ownedItems.getInt(PurchaseManager.RESPONSE_CODE, -1);
      if (response == BILLING_RESPONSE_RESULT_OK)
      {
        ArrayList<String> ownedSkus = ownedItems.getStringArrayList(PurchaseManager.INAPP_PURCHASE_ITEM_LIST);
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(PurchaseManager.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(PurchaseManager.INAPP_DATA_SIGNATURE_LIST);
        // Only the purchase JSON list is parsed, giving one PurchaseDetail per owned in-app item
        // in the reply this call receives.
        for (String purchase : purchaseDataList)
          result.add(new Gson().fromJson(purchase, PurchaseDetail.class));
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return result;
  }

  public PurchaseDetail handleResult(int requestCode, int resultCode, Intent data)
  {
    PurchaseDetail result = null;

    // Any other request code or result code returns null, so results from unrelated activity
    // launches are ignored.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE)
    {
      int response = data.getIntExtra(RESPONSE_CODE, -1);
      if (response == BILLING_RESPONSE_RESULT_OK)
      {
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        // The purchase is rebuilt from the INAPP_PURCHASE_DATA JSON extra.
        result = PurchaseDetail.fromJson(purchaseData);
      }
    }

    return result;
  }

  private class Connection implements ServiceConnection
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      mService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      mService = null;
    }
  }

  /**
   * Gson fills these by field name, so the snake_case names must match the service's JSON; price
   * is the formatted string and price_amount_micros is the amount times 1,000,000, e.g. 0.99
   * becomes 990000.
   */
  public static class ProductDetail
  {
    public String productId;
    public String title;
    public String type;
    public String price_currency_code;
    public String description;
    public String price;
    public long price_amount_micros;

    public String toJson()
    {
      return new Gson().toJson(this);
    }
  }

  /**
   * purchaseToken is what consumePurchase needs; developerPayload holds the JSON written by
   * DeveloperPayload.toJson.
   */
  public static class PurchaseDetail
  {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;

    public static PurchaseDetail fromJson(String json)
    {
      return new Gson().fromJson(json, PurchaseDetail.class);
    }

    public String toJson()
    {
      return new Gson().toJson(this);
    }
  }

  public static class DeveloperPayload
  {
    public boolean consumable;

    public static DeveloperPayload fromJson(String json)
    {
      return new Gson().fromJson(json, DeveloperPayload.class);
    }

    public String toJson()
    {
      return new Gson().toJson(this);
    }
  }

  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  private static final String BUY_INTENT = "BUY_INTENT";
  private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

  private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
  private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
  private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
  private static final String DETAILS_LIST = "DETAILS_LIST";

  public static final String TYPE_IN_APP = "inapp";
  public static final String TYPE_SUBSCRIPTIONS = "subs";
  /**
   * Computed from the hash of a fixed string, so it is the same on every run; handleResult only
   * accepts results carrying it.
   */
  public static final int REQUEST_CODE = Math.abs("REQUEST_CODE".hashCode());

  /**
   * Response codes the service returns under RESPONSE_CODE; this class only checks for OK.
   */
  private static final int BILLING_RESPONSE_RESULT_OK = 0;
  private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
}
