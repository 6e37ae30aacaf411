package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

/**
 * Stand-in for the transaction platform's component argument helpers.
 */
public class HiArgUtils {
    public static String getStringNotNull(HiATLParam args, String name) throws HiException {
        String value = args.get(name);
        if (value == null || value.length() == 0) {
            throw new HiException("argument " + name + " is missing");
        }
        return value;
    }
}
