package com.brinofen.message;

import java.util.HashMap;

/**
 * Stand-in for the transaction platform's message: head items and an ETF body. The server that
 * the message is sent to is kept as head item SRV.
 */
public class HiMessage {
    private final HashMap<String, Object> head = new HashMap<String, Object>();
    private HiETF body;

    public HiMessage(String server, String type) {
        head.put("SRV", server);
    }

    public void setHeadItem(String name, Object value) {
        head.put(name, value);
    }

    public String getHeadItem(String name) {
        Object value = head.get(name);
        return value == null ? null : value.toString();
    }

    public void setBody(HiETF body) {
        this.body = body;
    }

    public HiETF getETFBody() {
        return body;
    }
}
