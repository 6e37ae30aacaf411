package com.brinofen.message;

import java.util.LinkedHashMap;

/**
 * Stand-in for the transaction platform's message body: named fields in the order they were set.
 */
public class HiETF extends LinkedHashMap<String, String> {
    public void setChildValue(String name, String value) {
        put(name, value);
    }

    public String getChildValue(String name) {
        return get(name);
    }
}
