/*
 * Wraps a single ServerRequestTask.RequestData reference, assigned once and never reassigned.
 */
package jp.ne.d2c.venusr.event;

import jp.ne.d2c.venusr.http.ServerRequestTask;

public class BillingInfoCheckEvent {

	public final ServerRequestTask.RequestData data;

	public BillingInfoCheckEvent(ServerRequestTask.RequestData data) {
		this.data = data;
	}
}
