/*
 * Holds a response code and message; only code 0 counts as success.
 */
package com.wellatix.billing.util;

/**
 * Stand-in for the app store's billing client (see IabHelper): the outcome of a billing call.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int pResponse, String pMessage) {
		mResponse = pResponse;
		mMessage = pMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
