/*
 * Pairs a command string with a query map; the map is kept by reference, so changing it afterwards
 * changes what the event holds.
 */
package jp.ne.d2c.venusr.pro.event;

import java.util.HashMap;

/**
 * サーバへのリクエストを行う為のイベント
 */
public class RequestProcessEvent {
    
    public final String command;
    public final HashMap<String, String> queryMap;
    
    public RequestProcessEvent(String command, HashMap<String, String> queryMap) {
        this.command = command;
        this.queryMap = queryMap;
    }

}
