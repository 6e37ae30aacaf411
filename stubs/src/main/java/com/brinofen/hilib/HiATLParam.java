package com.brinofen.hilib;

import java.util.HashMap;

/**
 * Stand-in for the transaction platform's component arguments: values by name.
 */
public class HiATLParam extends HashMap<String, String> {
}
