/*
 * Pairs a command string with a query map held by reference, so the map stays mutable.
 */
package jp.ne.d2c.venusr.event;

import java.util.HashMap;

public class RequestProcessEvent {

    public final String command;
    public final HashMap<String, String> queryMap;

    public RequestProcessEvent(String command, HashMap<String, String> queryMap) {
        this.command = command;
        this.queryMap = queryMap;
    }
}
