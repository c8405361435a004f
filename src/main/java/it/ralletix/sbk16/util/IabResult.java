package it.ralletix.sbk16.util;

/**
 * Outcome of an In-app Billing operation: the billing response code (0 is success, negative codes are
 * the helper's own) and a message.
 */
public class IabResult {
	private int    mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage  = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isFailure() {
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
