/*
 * Immutable holder for one product id string, set at construction.
 */
package jp.ne.d2c.venusr.event;

public class ProcessPurchaseEvent {
    public final String productId;

    public ProcessPurchaseEvent(String productId) {
        this.productId = productId;
    }
}
