/*
 * Holds a single URL string, assigned once in the constructor and never changed.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * Event for resurrecting Application
 */
public class RestartApplicationAtUrlEvent {
    
    public final String url;
    
    public RestartApplicationAtUrlEvent(String url) {
        this.url = url;
    }

}
