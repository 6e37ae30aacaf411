package com.brinofen.hilog4j;

/**
 * Stand-in for the transaction platform's log factory: a logger per trace name.
 */
public class HiLog {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
