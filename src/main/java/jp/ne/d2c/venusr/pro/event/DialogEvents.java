/*
 * BillingRetry holds a title and text set once in its constructor, while RegistrationError carries
 * no data beyond its type.
 */
package jp.ne.d2c.venusr.pro.event;

public class DialogEvents {
    
    public static class BillingRetry {
        
        public final String title;
        public final String text;
        
        public BillingRetry(String title, String text) {
            this.title = title;
            this.text = text;
        }
    
    }

    public static class RegistrationError {
    }

}
