package com.brinofen.common;

import com.brinofen.message.HiETF;

import java.util.HashMap;

/**
 * Stand-in for the transaction platform's converter of a message body to a map.
 */
public class HiETF2HashMapList {
    private final HiETF etf;

    public HiETF2HashMapList(HiETF etf) {
        this.etf = etf;
    }

    public HashMap<String, String> map() {
        return new HashMap<String, String>(etf);
    }
}
