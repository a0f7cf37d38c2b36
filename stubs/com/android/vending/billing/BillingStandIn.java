// Stand-in for the Play Store's billing service, bound by AppBilling through the host. It knows
// the products it is asked for and answers unpaid: it holds no purchase, and a buy request ends
// as cancelled by the user. Only a test's own call to recordPurchase puts a purchase in it.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStandIn extends IInAppBillingService.Stub {
	private final ArrayList<String> purchases = new ArrayList<String>();
	private int orders = 0;

	public void recordPurchase(String packageName, String sku, String developerPayload) {
		JSONObject purchase = new JSONObject();
		try {
			orders++;
			purchase.put("orderId", "order." + orders);
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", "token." + orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		purchases.add(purchase.toString());
	}

	public ArrayList<String> purchases() {
		return purchases;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject detail = new JSONObject();
			try {
				detail.put("productId", sku);
				detail.put("type", type);
				// Every product gets this fixed price, with its sku as title and description.
				detail.put("price", "$0.99");
				detail.put("title", sku);
				detail.put("description", sku);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			details.add(detail.toString());
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		// The answer is always 1, user cancelled, with no BUY_INTENT, unlike Play's service, which
		// hands back a PendingIntent to start the purchase.
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < purchases.size(); i++) {
			if (purchases.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				purchases.remove(i);
				return 0;
			}
		}
		return 8;
	}
}
