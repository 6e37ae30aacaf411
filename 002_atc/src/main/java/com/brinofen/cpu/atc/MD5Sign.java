/*
 * Computes an MD5 digest of the message body field named by the SrcFld argument and stores it in
 * the field named by DstFld.
 */
package com.brinofen.cpu.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.crypt.mac.CryptUtilImpl;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

/**
 * MD5摘要
 */
public class MD5Sign {
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        Logger log = HiLog.getLogger("MD5.trc");

        String srcFld = HiArgUtils.getStringNotNull(argsMap, "SrcFld");
        log.info("srcFld：" + srcFld);
        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");
        CryptUtilImpl md5Util = new CryptUtilImpl();
        // The source value is read before the write, so SrcFld and DstFld may name the same field,
        // replacing it with its own digest.
        ctx.getCurrentMsg().getETFBody().setChildValue(dstFld, md5Util.cryptMd5(ctx.getCurrentMsg().getETFBody().getChildValue(srcFld)));
        // Returns 0 whenever no exception is thrown.
        return (0);
    }
}
