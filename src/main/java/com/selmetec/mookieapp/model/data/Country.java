package com.selmetec.mookieapp.model.data;

import java.io.Serializable;

/**
 * Country loaded from the countries resource, with its ISO code.
 */
public class Country implements Serializable {
    private String code;
    private String name;
    private boolean stateOrProvinceRequired;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStateOrProvinceRequired() {
        return stateOrProvinceRequired;
    }

    public void setStateOrProvinceRequired(boolean stateOrProvinceRequired) {
        this.stateOrProvinceRequired = stateOrProvinceRequired;
    }
}
