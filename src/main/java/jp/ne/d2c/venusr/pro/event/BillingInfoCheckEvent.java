/*
 * Wraps one ServerRequestTask.RequestData in a final field so it can be passed on as a single
 * object.
 */
package jp.ne.d2c.venusr.pro.event;

import jp.ne.d2c.venusr.pro.http.ServerRequestTask;

public class BillingInfoCheckEvent {
    public final ServerRequestTask.RequestData data;
    
    public BillingInfoCheckEvent(ServerRequestTask.RequestData data) {
        this.data = data;
    }
}
