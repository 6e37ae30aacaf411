package com.brinofen.message;

/**
 * Stand-in for the transaction platform's message body factory.
 */
public class HiETFFactory {
    public static HiETF createETF() {
        return new HiETF();
    }
}
