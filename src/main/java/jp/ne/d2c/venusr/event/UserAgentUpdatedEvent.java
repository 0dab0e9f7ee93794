/*
 * Immutable holder for one string, stored in ua at construction.
 */
package jp.ne.d2c.venusr.event;

public class UserAgentUpdatedEvent {
    public final String ua;
    public UserAgentUpdatedEvent(String s) {
        ua = s;
    }
}
