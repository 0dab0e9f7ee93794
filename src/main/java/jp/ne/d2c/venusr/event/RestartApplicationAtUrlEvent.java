/*
 * Immutable holder for one url string, set at construction.
 */
package jp.ne.d2c.venusr.event;

public class RestartApplicationAtUrlEvent {
    public final String url;

    public RestartApplicationAtUrlEvent(String url) {
        this.url = url;
    }
}
