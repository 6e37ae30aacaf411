package com.brinofen.message;

/**
 * Stand-in for the transaction platform's message context: the current message, and the
 * current thread's context.
 */
public class HiMessageContext {
    private static final ThreadLocal<HiMessageContext> current = new ThreadLocal<HiMessageContext>();
    private HiMessage currentMsg;

    public static void setCurrentContext(HiMessageContext ctx) {
        current.set(ctx);
    }

    public void setCurrentMsg(HiMessage msg) {
        currentMsg = msg;
    }

    public HiMessage getCurrentMsg() {
        return currentMsg;
    }
}
