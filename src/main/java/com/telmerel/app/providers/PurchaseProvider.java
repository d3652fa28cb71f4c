/*
 * Drives the credit purchase flow for an Activity on top of PurchaseManager. openProductSelector
 * fetches product ids and their credit amounts from the backend, asks the billing service for
 * their details, and lists them in a dialog; picking one starts the buy flow. When the Activity
 * forwards its result, an accepted purchase is consumed if its payload says so, and its credits
 * are added locally and reported to the backend. The accept step reads the credit amounts from the
 * map the selector fills.
 */
package com.telmerel.app.providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.telmerel.app.R;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.managers.PurchaseManager;
import com.telmerel.app.proxy.BackendProxy;

import java.util.ArrayList;
import java.util.HashMap;

public class PurchaseProvider
{
  private Context context;
  private PurchaseManager purchaseManager;
  private final HashMap<String,Integer> mirProducts = new HashMap<>();
  private final ArrayList<PurchaseManager.ProductDetail> products = new ArrayList<>();

  public PurchaseProvider(Context context)
  {
    this.context = context;
    // The context must be an Activity; binding starts here, so the service connects only some time
    // after construction.
    this.purchaseManager = new PurchaseManager((Activity) context);
    this.purchaseManager.start();
  }

  public void onDestroy()
  {
    // After this the provider cannot be reused, because purchaseManager and context are null.
    purchaseManager.stop();
    purchaseManager = null;
    context = null;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    PurchaseManager.PurchaseDetail purchaseDetail = purchaseManager.handleResult(requestCode, resultCode, data);
    if (purchaseDetail != null) {
      new PurchaseAcceptedTask().execute(purchaseDetail);
    }
  }

  public void openProductSelector()
  {
    new OpenProductSelector().execute();
  }

  private class PurchaseAcceptedTask extends AsyncTask<PurchaseManager.PurchaseDetail, Void, Void>
  {
    @Override
    protected Void doInBackground(PurchaseManager.PurchaseDetail... voids)
    {
      PurchaseManager.DeveloperPayload devPayload = PurchaseManager.DeveloperPayload.fromJson(voids[0].developerPayload);
      if (devPayload.consumable) {
        purchaseManager.setConsumable(voids[0]);
      }
      int credits = DataProvider.with(context).global().getCredits();
      // Looks up the credits the selector stored for this product; a product missing from
      // mirProducts yields null, and unboxing it throws.
      int productCredits = mirProducts.get(voids[0].productId);
      String userId = TelmerelUser.getCurrentUser().getObjectId();
      // With 10 stored credits and a product worth 50, the new total of 60 is saved locally and
      // sent to the backend.
      DataProvider.with(context).global().setCredits(credits + productCredits);
      BackendProxy.userPurchasedCredit(context, userId, credits + productCredits);
      IntentManager.bind(context);
      return null;
    }
  }

  private class BuyFlorinsTask extends AsyncTask<String, String, Void>
  {
    @Override
    protected Void doInBackground(String... params)
    {
      String productId = params[0];
      // Always marks the purchase consumable, so PurchaseAcceptedTask consumes it and the product
      // can be bought again.
      purchaseManager.purchaseProduct(productId, true);
      return null;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
      Toast.makeText(context, values[0], Toast.LENGTH_LONG).show();
    }
  }

  private class OpenProductSelector extends AsyncTask<String, Integer, ArrayList<PurchaseManager.ProductDetail>>
  {
    @Override
    protected void onPreExecute()
    {
      // Runs on the UI thread before the fetch, dropping products and credit amounts left from an
      // earlier dialog.
      mirProducts.clear();
      products.clear();
    }

    @Override
    protected ArrayList<PurchaseManager.ProductDetail> doInBackground(String... params)
    {
      HashMap<String,Integer> map = BackendProxy.getProductIDs(context);
      String[] productIds = new String[0];
      // When the backend returns a null map, the id array stays empty.
      if (map != null)
      {
        mirProducts.putAll(map);
        productIds = map.keySet().toArray(new String[1]);
      }
      return purchaseManager.getProducts(productIds);
    }

    @Override
    protected void onPostExecute(ArrayList<PurchaseManager.ProductDetail> result) {
      products.addAll(result);
      ArrayList<CharSequence> titles = new ArrayList<>();
      for (PurchaseManager.ProductDetail detail : products)
      {
        // The greedy pattern removes everything from the first opening to the last closing
        // parenthesis, e.g. "100 Coins (Game)" becomes "100 Coins ".
        String title = detail.title.replaceAll("\\(.*\\)", "");
        titles.add(String.format("%s\r\n%s", title, detail.price));
      }

      new AlertDialog.Builder(context)
              .setTitle(R.string.purchase_dialog_title)
              .setCancelable(true)
              .setNegativeButton(R.string.language_selector_cancel, null)
              .setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // which indexes products directly, because the titles were built from that list
                  // in the same order.
                  PurchaseManager.ProductDetail detail = products.get(which);

                  Log.wtf("TEST", String.format("Which=%d; ProductId=%s", which, detail.productId));
                  new BuyFlorinsTask().execute(detail.productId);
                }
              })
              .show();
    }
  }
}
