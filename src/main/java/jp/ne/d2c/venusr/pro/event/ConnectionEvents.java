/*
 * Two fieldless classes that signal an opened connection and a timeout purely by their type.
 */
package jp.ne.d2c.venusr.pro.event;

public class ConnectionEvents {
    
    /**
     * 接続済み
     */
    public static class Opened {
    }

    /**
     * タイムアウト発生
     */
    public static class TimedOut {
    }
    
}
