/*
 * Runs MD5Sign.execute against a context whose current message has an empty ETF body, rebuilt for
 * each test because JUnit makes a new instance per method. It expects the lowercase MD5 hex of
 * SrcFld's value in DstFld with return code 0, and a HiException when DstFld is not given.
 */
package com.brinofen.cpu.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import org.junit.Test;

public class MD5SignTest {
    private final HiATLParam args = new HiATLParam();
    private final HiMessageContext ctx = new HiMessageContext();

    public MD5SignTest() {
        HiMessage msg = new HiMessage("ATC", "PLTIN0");
        msg.setBody(HiETFFactory.createETF());
        ctx.setCurrentMsg(msg);
    }

    @Test
    public void putsMd5OfSrcFldValueIntoDstFld() throws HiException {
        ctx.getCurrentMsg().getETFBody().setChildValue("TXT", "abc");
        args.put("SrcFld", "TXT");
        args.put("DstFld", "SIGN");
        assertEquals(0, MD5Sign.execute(args, ctx));
        // The well-known MD5 digest of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ctx.getCurrentMsg().getETFBody().get("SIGN"));
    }

    @Test(expected = HiException.class)
    public void missingDstFldIsHiException() throws HiException {
        args.put("SrcFld", "TXT");
        MD5Sign.execute(args, ctx);
    }
}
