/*
 * Logs one action through ActionLogInfoWrapper with a listener that prints who did what. Arguments
 * come from the command line, with a fallback for each missing one. The listeners are set and
 * afterPropertiesSet is called before log, the same order the tests use.
 */
package net.zalnoren.example;

import java.util.Date;

import net.zalnoren.common.logging.ActionLogInfo;
import net.zalnoren.common.logging.ActionLogInfoListener;
import net.zalnoren.common.logging.ActionLogInfoWrapper;

/**
 * Logs one action through {@link ActionLogInfoWrapper}. Arguments, each optional:
 * product address requestor type action target sessionId paramInfo
 */
public class ActionLogExample {

    public static void main(String[] args) throws Exception {
        String product = arg(args, 0, "DemoProduct");
        String address = arg(args, 1, "127.0.0.1");
        String requestor = arg(args, 2, "demo-user");
        String type = arg(args, 3, "request");
        String action = arg(args, 4, "login");
        String target = arg(args, 5, "portal");
        String sessionId = arg(args, 6, "session-1");
        // The only argument without a default: when absent, null is passed as paramInfo.
        String paramInfo = arg(args, 7, null);

        ActionLogInfoWrapper wrapper = new ActionLogInfoWrapper();
        // The listener gets the logged ActionLogInfo through the event and prints requestor,
        // action, target and product.
        wrapper.setEventListeners(new ActionLogInfoListener[] {event -> {
            ActionLogInfo info = event.getActionLogInfo();
            System.out.println("Listener: " + info.getRequestor() + " did " + info.getAction() + " on "
                    + info.getTarget() + " in " + info.getProductName());
        }});
        wrapper.afterPropertiesSet();
        wrapper.log(product, address, requestor, sessionId, type, target, action, new Date(), paramInfo);
    }

    /**
     * An index past the end gives the fallback, so any trailing arguments may be left out.
     */
    private static String arg(String[] args, int index, String fallback) {
        return index < args.length ? args[index] : fallback;
    }
}
