/*
 * Carries only a developer payload, set once when built.
 */
package com.wellatix.billing.util;

/**
 * Stand-in for the app store's billing client (see IabHelper): one purchase. The stand-in makes none.
 */
public class Purchase {

	private final String mDeveloperPayload;

	Purchase(String pDeveloperPayload) {
		mDeveloperPayload = pDeveloperPayload;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
