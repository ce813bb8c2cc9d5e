package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.Country;

import java.io.Serializable;

/**
 * Shipping address entered at checkout.
 */
public class StoreAddress implements Serializable {
    private Country country;
    private String fullName;
    private String street;
    private String aptSuiteNum;
    private String city;
    private String stateProvince;
    private String postalCode;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getAptSuiteNum() {
        return aptSuiteNum;
    }

    public void setAptSuiteNum(String aptSuiteNum) {
        this.aptSuiteNum = aptSuiteNum;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
