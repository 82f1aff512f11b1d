/*
 * Immutable value pairing a response code with a message. Success means exactly code 0, so every
 * other code, the helper's negative ones included, counts as failure.
 */
package com.zalledor.upmove.billing;

/**
 * Result of a billing operation: a Play response code (0 ok, 1 user cancelled, 3 billing unavailable,
 * 7 already owned, ...) or one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(final int response, final String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // This text is what the helper's debug log lines print for a result.
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
