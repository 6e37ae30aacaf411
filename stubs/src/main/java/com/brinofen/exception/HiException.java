package com.brinofen.exception;

/**
 * Stand-in for the transaction platform's checked exception.
 */
public class HiException extends Exception {
    public HiException(String msg) {
        super(msg);
    }
}
