package com.brinofen.stub;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the platform's component caller: java HiComponentRunner CLASS [NAME=VALUE ...]
 * [ETF.NAME=VALUE ...] calls CLASS.execute(HiATLParam, HiMessageContext) with the arguments, on a
 * message whose body holds the ETF. fields, then prints the return code and the body's fields.
 */
public class HiComponentRunner {
    public static void main(String[] args) throws Exception {
        HiATLParam params = new HiATLParam();
        HiETF body = HiETFFactory.createETF();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String name = args[i].substring(0, eq);
            String value = args[i].substring(eq + 1);
            if (name.startsWith("ETF.")) {
                body.setChildValue(name.substring(4), value);
            } else {
                params.put(name, value);
            }
        }
        HiMessage msg = new HiMessage("ATC", "PLTIN0");
        msg.setBody(body);
        HiMessageContext ctx = new HiMessageContext();
        ctx.setCurrentMsg(msg);
        HiMessageContext.setCurrentContext(ctx);
        try {
            Object rc = Class.forName(args[0]).getMethod("execute", HiATLParam.class, HiMessageContext.class)
                    .invoke(null, params, ctx);
            System.out.println("return code: " + rc);
            System.out.println("body: " + body);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof HiException)) {
                throw e;
            }
            System.err.println("HiException: " + e.getCause().getMessage());
            System.exit(1);
        }
    }
}
