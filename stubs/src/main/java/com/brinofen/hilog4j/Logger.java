package com.brinofen.hilog4j;

/**
 * Stand-in for the transaction platform's logger: lines go to standard output, tagged with the
 * trace name.
 */
public class Logger {
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String msg) {
        System.out.println("[" + name + "] " + msg);
    }
}
