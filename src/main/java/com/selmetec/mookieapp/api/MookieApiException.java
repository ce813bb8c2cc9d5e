/*
 * Exception carrying an integer result code, taken from the resultCode field of a JSON response.
 * MookieAsyncTask.processException switches on getCode to pick a MookieApi result code.
 */
package com.selmetec.mookieapp.api;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MookieApiException extends Exception {

    /**
     * Stays 0 (RESULT_OK) when the response is null.
     */
    private int code = 0;

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_BAD_REQUEST = -1;
    public static final int RESULT_ERROR_DATABASE = -2;
    public static final int RESULT_ERROR_BAD_ACTION = -3;
    public static final int RESULT_ERROR_MISSING_PARAMETERS = -4;
    public static final int RESULT_ERROR_UNKNOWN_ID = -5;
    public static final int RESULT_ERROR_WRONG_CREDENTIALS = -6;
    public static final int RESULT_ERROR_LOCKED_OUT = -7;
    public static final int RESULT_ERROR_INTERNAL = -8;

    public static final int RESULT_ERROR_INVALID_PARAMETER = -9;
    public static final int RESULT_ERROR_USERNAME_OR_EMAIL_TAKEN = -10;
    public static final int RESULT_ERROR_PASSWORD_TOO_SHORT = -11;
    public static final int RESULT_ERROR_INVALID_EMAIL = -12;
    public static final int RESULT_ERROR_INVALID_SESSION = -13;

    /**
     * If resultCode is absent or not numeric, optInt returns RESULT_OK. The code is then 0, which
     * processException handles in its default branch as RESULT_ERROR_UNKNOWN.
     */
    public MookieApiException (JSONObject response) {
        if (response != null) {
            this.code = response.optInt("resultCode", RESULT_OK);
        }
    }

    /**
     * Also yields code 0, so processException reports it as RESULT_ERROR_UNKNOWN.
     */
    public MookieApiException () {
        this.code = RESULT_OK;
    }

    public int getCode () {
        return code;
    }
}
