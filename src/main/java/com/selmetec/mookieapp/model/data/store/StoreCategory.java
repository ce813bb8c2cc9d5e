package com.selmetec.mookieapp.model.data.store;

import java.io.Serializable;

public class StoreCategory implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
