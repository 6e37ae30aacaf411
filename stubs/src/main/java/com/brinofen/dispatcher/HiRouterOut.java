package com.brinofen.dispatcher;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;

/**
 * Stand-in for the transaction platform's router to its transaction servers, which are not
 * rebuilt: it logs the server and transaction asked for and answers with the same message,
 * SEND_OUTPUT set to the web app's result view.
 */
public class HiRouterOut {
    private static final Logger log = HiLog.getLogger("ROUTER.trc");

    public static HiMessage syncProcess(HiMessage msg) throws HiException {
        log.info("server " + msg.getHeadItem("SRV") + " transaction " + msg.getHeadItem("STC")
                + " body " + msg.getETFBody());
        msg.setHeadItem("SEND_OUTPUT", "/result.jsp");
        return msg;
    }
}
