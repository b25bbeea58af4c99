/*
 * Copies the owned SKUs when built, so later marks are not seen.
 */
package com.wellatix.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing client (see IabHelper): what the user owns.
 */
public class Inventory {

	private final List<String> mOwnedSkus;

	Inventory(List<String> pOwnedSkus) {
		mOwnedSkus = new ArrayList<String>(pOwnedSkus);
	}

	public List<String> getAllOwnedSkus() {
		return mOwnedSkus;
	}
}
