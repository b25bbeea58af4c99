/*
 * Every listener is called synchronously inside the call that receives it. The owned SKUs sit in a
 * static list that nothing clears, so marks last for the whole JVM.
 */
package com.wellatix.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the client of the app store's billing service, which can't be had here. Setup
 * succeeds; the inventory holds only what a test's own call to markOwned marked (nothing
 * otherwise); a purchase always answers unpaid.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final List<String> sOwnedSkus = new ArrayList<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context pContext, String pBase64PublicKey) {
	}

	/**
	 * For tests only: the store reports this SKU as owned from now on.
	 */
	public static void markOwned(String pSku) {
		sOwnedSkus.add(pSku);
	}

	public void startSetup(OnIabSetupFinishedListener pListener) {
		pListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean pQuerySkuDetails, QueryInventoryFinishedListener pListener) {
		pListener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory(sOwnedSkus));
	}

	public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode,
			OnIabPurchaseFinishedListener pListener, String pExtraData) {
		pListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid: " + pSku), null);
	}

	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		return false;
	}

	public void flagEndAsync() {
	}

	public void dispose() {
	}
}
