/*
 * Stand-in for the in-app billing helper's IabResult, which is not to be had here: a store
 * response code (IabHelper.BILLING_RESPONSE_RESULT_*) with a message.
 */
package com.pelsavia.FnPS.util;

public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    /**
     * Kept as given; the helper's appends response text.
     */
    public IabResult (int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse ()
    {
        return mResponse;
    }

    public String getMessage ()
    {
        return mMessage;
    }

    public boolean isSuccess ()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure ()
    {
        return !isSuccess ();
    }

    @Override
    public String toString ()
    {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
