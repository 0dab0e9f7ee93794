/*
 * Holds one status string, set once in the constructor and never changed.
 */
package jp.ne.d2c.venusr.pro.event;

public class GuildStatusEvent {

    public final String status;
    
    public GuildStatusEvent(String status) {
        this.status = status;
    }
}
