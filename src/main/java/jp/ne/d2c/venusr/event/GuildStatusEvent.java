/*
 * Immutable holder for one status string, set at construction.
 */
package jp.ne.d2c.venusr.event;

public class GuildStatusEvent {

    public final String status;

    public GuildStatusEvent(String status) {
        this.status = status;
    }
}
