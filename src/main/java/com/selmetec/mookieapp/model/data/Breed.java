package com.selmetec.mookieapp.model.data;

import java.io.Serializable;

/**
 * Dog breed loaded from the breeds resource; the code is what the server stores.
 */
public class Breed implements Serializable {
    private int code;
    private String name;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
