package com.selmetec.mookieapp;

import com.selmetec.mookieapp.api.MookieApi;

/**
 * Chooses the implementations the app runs with.
 */
public abstract class BaseClassFactory {
    public abstract MookieApi getMookieApiClass();
}
