package com.selmetec.mookieapp;

import com.selmetec.mookieapp.api.MookieApi;
import com.selmetec.mookieapp.api.MookieApiBackend;

public class ClassFactory extends BaseClassFactory {
    @Override
    public MookieApi getMookieApiClass() {
        return new MookieApiBackend(MookieApiBackend.API_V_1_2_4);
    }
}
