package com.brinofen.cpu.servlet;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encoding of upload fields.
 */
public class hiExpDEX {
    private static final String KEY = "BRNF2014";

    /**
     * @return the DES encryption of value (ECB, PKCS5 padding) as hex text
     */
    public static String DESENCODE(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.US_ASCII))));
        return HexFormat.of().formatHex(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }
}
