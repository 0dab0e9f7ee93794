/*
 * Holds the string named ua, assigned once in the constructor and never changed.
 */
package jp.ne.d2c.venusr.pro.event;

public class UserAgentUpdatedEvent {
    
    public final String ua;
    
    public UserAgentUpdatedEvent(String ua) {
        this.ua = ua;
    }
}
