/*
 * Holds the product identifier string given at construction, without any validation.
 */
package jp.ne.d2c.venusr.pro.event;

public class ProcessPurchaseEvent {
    public final String productId;

    public ProcessPurchaseEvent(String productId) {
        this.productId = productId;
    }
}
