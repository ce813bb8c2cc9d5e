/*
 * AsyncTask base that turns a caught exception into a stored result code. processException keeps
 * the exception and prints its stack trace. For a MookieApiException it then translates the code
 * into a MookieApi constant; for any other exception it stores RESULT_ERROR_CRASH. Unmapped API
 * codes and non-API exceptions also call MookieApp.debugForceReport. Subclasses read the outcome
 * through getLastResultCode.
 */
package com.selmetec.mookieapp.api;

import android.os.AsyncTask;

import com.selmetec.mookieapp.MookieApp;

@SuppressWarnings({"Convert2Diamond", "UnusedReturnValue", "unused"})
abstract public class MookieAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    // Starts at 0, which equals RESULT_OK, so a task that never sets it reads as successful.
    private int lastResultCode = 0;
    protected Exception lastException = null;

    // Returns Void null, so a Void doInBackground can write return processException(ex). A null
    // argument changes nothing.
    protected Void processException (Exception ex) {

        if (ex != null) {
            lastException = ex;
            ex.printStackTrace();

            if (lastException instanceof MookieApiException) {
                MookieApiException mex = (MookieApiException)lastException;

                switch (mex.getCode()) {
                    case MookieApiException.RESULT_ERROR_USERNAME_OR_EMAIL_TAKEN:
                        setLastResultCode(MookieApi.RESULT_ERROR_USERNAME_OR_EMAIL_TAKEN);
                        break;
                    case MookieApiException.RESULT_ERROR_INVALID_EMAIL:
                        setLastResultCode(MookieApi.RESULT_ERROR_INVALID_EMAIL);
                        break;
                    case MookieApiException.RESULT_ERROR_PASSWORD_TOO_SHORT:
                        setLastResultCode(MookieApi.RESULT_ERROR_PASSWORD_TOO_SHORT);
                        break;
                    case MookieApiException.RESULT_ERROR_INVALID_SESSION:
                        setLastResultCode(MookieApi.RESULT_ERROR_INVALID_SESSION);
                        break;
                    // Wrong credentials are reported as RESULT_ERROR_NOT_FOUND (-2), not under
                    // their own name.
                    case MookieApiException.RESULT_ERROR_WRONG_CREDENTIALS:
                        setLastResultCode(MookieApi.RESULT_ERROR_NOT_FOUND);
                        break;
                    // Catches every other code, for example -9 (INVALID_PARAMETER) or 0 from a
                    // response without resultCode.
                    default:
                        MookieApp.debugForceReport();
                        setLastResultCode(MookieApi.RESULT_ERROR_UNKNOWN);
                        break;
                }
            }
            else {
                setLastResultCode(MookieApi.RESULT_ERROR_CRASH);
                MookieApp.debugForceReport();
            }
        }
        return null;
    }

    public int getLastResultCode () {
        return lastResultCode;
    }

    protected void setLastResultCode (int lastResultCode) {
        this.lastResultCode = lastResultCode;
    }
}
